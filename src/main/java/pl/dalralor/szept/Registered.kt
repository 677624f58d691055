/*
 * Serializable account_id and token pair; property names are used directly as JSON keys.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

@Serializable
data class Registered(val account_id: String, val token: String)
