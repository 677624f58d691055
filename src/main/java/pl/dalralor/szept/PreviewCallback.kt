package pl.dalralor.szept

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class PreviewCallback(previewState: MutableState<Bitmap?>) {
    private val previewState = previewState
    /**
     * Each call replaces any earlier bitmap held in the state.
     */
    operator fun invoke(bitmap: Bitmap) { previewState.value = bitmap }
}
