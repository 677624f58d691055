package pl.dalralor.szept

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedFile(
    ctx: Context,
    uri: Uri,
    onSendFile: suspend (ByteArray, String, String?, String?) -> Unit,
    replyTo: MutableState<Message?>,
) {
    // The file is read on the IO dispatcher; the send runs back in the caller's context.
    val picked = withContext(Dispatchers.IO) { readPicked(ctx, uri) }
    // A null result means the file could not be read.
    if (picked == null) showToast(ctx, ctx.getString(R.string.file_read_failed), Toast.LENGTH_LONG)
    // files are limited to 32 MiB
    else if (picked.data.size > Config.MAX_FILE) {
        // 32 is the limit in MiB, formatted into the message.
        showToast(ctx, ctx.getString(R.string.file_too_big, 32), Toast.LENGTH_LONG)
    } else onSendFile(picked.data, picked.name, picked.mime, consumeReply(replyTo))
}
