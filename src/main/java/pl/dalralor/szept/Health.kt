package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can use it; it serializes as one ok flag.
 */
@Serializable
private data class Health(val ok: Boolean)
