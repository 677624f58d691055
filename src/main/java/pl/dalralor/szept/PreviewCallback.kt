/*
 * Stores each bitmap it receives in the preview state, replacing the previous one.
 */
package pl.dalralor.szept

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class PreviewCallback(private val previewState: MutableState<Bitmap?>) {
    operator fun invoke(bitmap: Bitmap) { previewState.value = bitmap }
}
