package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, so renaming one changes the serialized format.
 */
@Serializable
data class RegistrationPayload(
    val identity_key: String,
    val registration_id: Int,
    val signed_prekey: SignedKeyJSON,
    val kyber_last_resort: SignedKeyJSON,
    val prekeys: List<KeyJSON>,
    val kyber_prekeys: List<SignedKeyJSON>
)
