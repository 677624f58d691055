/*
 * Serializable record pairing a numbered key string with its signature string.
 */
package pl.dalralor.szept

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignedKeyJSON(
    @SerialName("id") val id: Int,
    val key: String,
    val signature: String,
)
