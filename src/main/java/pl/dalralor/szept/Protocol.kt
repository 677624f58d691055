/*
 * Provides the shared Json configuration and Base64 string conversions for byte arrays.
 */
package pl.dalralor.szept

import android.util.Base64
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

fun String.unb64(): ByteArray = Base64.decode(this, Base64.DEFAULT)
