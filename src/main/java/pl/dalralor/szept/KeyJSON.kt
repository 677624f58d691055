package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * A one-time EC prekey as the server takes it: its id and the Base64 public key.
 */
@Serializable
data class KeyJSON(val id: Int, val key: String)
