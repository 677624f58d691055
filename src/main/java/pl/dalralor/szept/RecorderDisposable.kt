/*
 * Cancels the voice recorder when the disposable effect that returns this object leaves
 * composition.
 */
package pl.dalralor.szept

import androidx.compose.runtime.DisposableEffectResult

class RecorderDisposable(private val recorder: VoiceRecorder) :
    DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
