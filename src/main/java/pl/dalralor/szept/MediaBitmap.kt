package pl.dalralor.szept

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Decodes the stored image of [m]; null when it has no file or the file cannot be decoded. */
fun mediaBitmap(engine: Engine, m: Message): ImageBitmap? =
    m.attachmentFile?.let { File(engine.mediaDir, it) }?.takeIf { it.exists() }?.readBytes()
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
