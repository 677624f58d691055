package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Body of PUT v1/keys: a top-up of one-time EC and Kyber prekeys. Property names are the JSON keys.
 */
@Serializable
data class KeyUploadPayload(val prekeys: List<KeyJSON>, val pq_prekeys: List<SignedKeyJSON>)
