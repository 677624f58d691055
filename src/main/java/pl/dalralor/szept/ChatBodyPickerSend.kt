/*
 * Decodes a picked image on the IO dispatcher, then passes the bitmap and the result of
 * consumeReply on replyTo to onSendImage.
 */
package pl.dalralor.szept

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedImage(
    ctx: Context, uri: Uri, replyTo: MutableState<Message?>,
    onSendImage: suspend (Bitmap, String?) -> Unit
) {
    val bmp = withContext(Dispatchers.IO) {
        // API 28 and later use ImageDecoder and request a mutable bitmap, while older versions
        // decode the content stream with BitmapFactory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { d, _, _ -> d.isMutableRequired = true }
        else ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }
    onSendImage(bmp!!, consumeReply(replyTo))
}
