/*
 * Holds a serializable message record whose only required properties are id, ts and kind.
 */
package pl.dalralor.szept

import kotlinx.serialization.Serializable

/**
 * Every other property defaults to null, so decoding input that omits it still succeeds.
 */
@Serializable data class MessageContent(
    val id: String, val ts: Double, val kind: String,
    val text: String? = null, val att: Attachment? = null,
    val expire: Int? = null, val ref: String? = null,
    val name: String? = null,
    val g: String? = null, val gname: String? = null,
    val members: List<Member>? = null, val op: String? = null,
    val r: String? = null,
    val fn: String? = null,
    val mime: String? = null,
    val dur: Double? = null,
)
