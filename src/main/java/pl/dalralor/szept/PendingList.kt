/*
 * Wraps Pending entries in one serializable object whose JSON key is messages.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

@Serializable
data class PendingList(val messages: List<Pending>)
