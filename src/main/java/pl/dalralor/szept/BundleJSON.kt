/*
 * Holds one device's key bundle as serializable JSON data, with field names used exactly as
 * written.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Only prekey is optional; it defaults to null when the field is missing.
 */
@Serializable
data class BundleJSON(
    val account_id: String,
    val device_id: Int,
    val identity_key: String,
    val registration_id: Int,
    val signed_prekey: SignedKeyJSON,
    val prekey: KeyJSON? = null,
    val kyber_prekey: SignedKeyJSON,
)
