/*
 * Serializable record pairing a Long id and content text with a Double ts.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

@Serializable
data class Pending(val id: Long, val content: String, val ts: Double)
