package pl.dalralor.szept

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Reads a picked document: its bytes, display name (else the last path segment, else "file")
 * and MIME type. Null when it cannot be opened or read. Blocks, so callers run it off the main
 * thread.
 */
fun readPicked(ctx: Context, uri: Uri): Picked? = try {
    val cr = ctx.contentResolver
    cr.openInputStream(uri)?.use { it.readBytes() }?.let { data ->
        val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        Picked(data, name ?: uri.lastPathSegment ?: "file", cr.getType(uri))
    }
} catch (e: Exception) {
    null
}
