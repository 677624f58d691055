/*
 * Shows a message's image at full width in a dialog while preview holds that message; clearing the
 * state hides it.
 */
package pl.dalralor.szept

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog

/** The image of the message in [preview] over the chat, while it is set; a tap closes it. */
@Composable
fun ImagePreview(engine: Engine, preview: MutableState<Message?>) {
    val m = preview.value ?: return
    // Decoded once per message rather than on each recomposition; this is null when the file is
    // missing or cannot be decoded.
    val bmp = remember(m) { mediaBitmap(engine, m) }
    Dialog(onDismissRequest = { preview.value = null }) {
        // With no bitmap the dialog stays up but empty and closes only through dismissal.
        if (bmp != null) {
            Image(
                bmp, stringResource(R.string.photo_preview),
                Modifier.fillMaxWidth().clickable { preview.value = null },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
