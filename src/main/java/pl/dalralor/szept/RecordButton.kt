package pl.dalralor.szept

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Hold-to-record microphone button: pressing calls [onStart]; releasing calls [onStop] with
 * send = true, or false when the finger slid far to the left.
 */
@Composable
fun RecordButton(recording: Boolean, onStart: () -> Boolean, onStop: (send: Boolean) -> Unit) {
    // The gesture loop outlives recompositions, so it reads the latest callbacks through these.
    val start by rememberUpdatedState(onStart)
    val stop by rememberUpdatedState(onStop)
    val desc = stringResource(R.string.record)
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            // Same look as the send button; red while recording.
            .then(if (recording) Modifier.background(MaterialTheme.colorScheme.error) else Modifier.background(Sowa.action))
            .semantics { contentDescription = desc }
            .pointerInput(Unit) {
                awaitEachGesture { awaitRecordGesture({ start() }) { cancelled -> stop(!cancelled) } }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.Mic, null, tint = Color.White)
    }
}
