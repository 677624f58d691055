/*
 * Serializes two prekey counts, keeping the kyber_prekeys field name as written.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

@Serializable
data class KeyCounts(val prekeys: Int, val kyber_prekeys: Int)
