package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Response of POST v1/attachments: the id the blob is stored under.
 */
@Serializable
data class Uploaded(val id: String)
