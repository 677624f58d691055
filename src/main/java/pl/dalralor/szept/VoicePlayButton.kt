/*
 * Toggles playback of one audio file with a MediaPlayer held in remembered state. A non-null
 * player is what the button shows as playing. The player is released and cleared when the user
 * stops it, when it finishes, or when the composable leaves or gets another file.
 */
package pl.dalralor.szept

import android.media.MediaPlayer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.io.File

/** Plays the voice message in [file]; tapping again while it plays stops it. */
@Composable
fun VoicePlayButton(file: File) {
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Leaving the chat stops the playback.
    DisposableEffect(file) { onDispose { player.value?.release(); player.value = null } }
    // Read once per composition so that the click handler and the icon act on the same value; any
    // write to player.value recomposes both.
    val playing = player.value
    IconButton({
        if (playing != null) {
            playing.release(); player.value = null
        } else {
            val p = MediaPlayer()
            player.value = try {
                p.setDataSource(file.path)
                // Natural completion releases the player and clears the state, so the icon returns
                // to Play without a tap.
                p.setOnCompletionListener { it.release(); player.value = null }
                p.prepare(); p.start()
                p
            } catch (e: Exception) {
                // An unplayable file leaves the button as it was.
                p.release(); null
            }
        }
    }) {
        if (playing != null) Icon(Icons.Default.Stop, stringResource(R.string.stop_playing))
        else Icon(Icons.Default.PlayArrow, stringResource(R.string.play))
    }
}
