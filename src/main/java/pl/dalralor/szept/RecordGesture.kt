/*
 * Tracks a hold-to-record gesture: on the first press it asks onStart whether to begin, follows
 * the pointer until release, and then tells onStop whether the finger slid past the cancel line.
 */
package pl.dalralor.szept

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

suspend fun AwaitPointerEventScope.awaitRecordGesture(
    onStart: () -> Boolean,
    onStop: (cancel: Boolean) -> Unit
) {
    awaitFirstDown()
    val started = onStart()
    // If onStart refuses, onStop is never called.
    if (!started) return
    var cancelled = false
    var event: PointerEvent
    do {
        event = awaitPointerEvent()
        // An event with no changes ends tracking early, but onStop is still called.
        val change = event.changes.firstOrNull() ?: break
        // Sliding far enough to the left cancels the recording
        if (change.position.x < -200f) cancelled = true
    } while (change.pressed)
    onStop(cancelled)
}
