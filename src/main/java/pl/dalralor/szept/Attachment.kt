package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * An uploaded encrypted blob: its server id plus the Base64 key and nonce that decrypt it. w and h
 * are the image size, 0 for other kinds.
 */
@Serializable
data class Attachment(val id: String, val key: String, val nonce: String, val w: Int = 0, val h: Int = 0)
