/*
 * Serializable four-field record in which v defaults to 1 and, through EncodeDefault, is written
 * to output even when left at that default.
 */
package pl.dalralor.szept

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Envelope(
    @EncodeDefault val v: Int = 1,
    val t: Int,
    val s: String,
    val c: String,
)
