package pl.dalralor.szept

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** How long "Mute for…" can mute a chat, in ms, with the label shown for it. */
private val muteOptions = listOf(
    3_600_000L to R.string.dur_1h,
    8 * 3_600_000L to R.string.mute_8h,
    7 * 86_400_000L to R.string.dur_1w,
    Long.MAX_VALUE to R.string.mute_forever,
)

/** While muteFor holds a chat, asks how long to mute it; a choice mutes it and closes the dialog. */
@Composable
fun MuteForDialog(engine: Engine, muteFor: MutableState<ChatItem?>) {
    val item = muteFor.value ?: return
    AlertDialog(
        onDismissRequest = { muteFor.value = null },
        title = { Text(stringResource(R.string.mute_for)) },
        text = {
            Column {
                for ((ms, label) in muteOptions) TextButton(onClick = {
                    when (item) {
                        is ChatItem.C -> engine.mute(item.c, ms)
                        is ChatItem.G -> engine.mute(item.g, ms)
                    }
                    muteFor.value = null
                }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { muteFor.value = null }) { Text(stringResource(android.R.string.cancel)) } },
    )
}
