package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * The answer of GET health; it serializes as one ok flag.
 */
@Serializable
data class Health(val ok: Boolean)
