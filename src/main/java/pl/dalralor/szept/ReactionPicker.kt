/*
 * Shows an emoji grid in a dialog for the message held in reactFor, and a null value hides it.
 * Every way out of the dialog sets reactFor back to null: a pick, the remove row, Cancel and
 * dismiss. That removes the dialog on the next recomposition. The reaction calls run in the scope
 * passed in and are not awaited before the dialog closes.
 */
package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Emojis of the reaction picker, shown six to a row. */
private val reactionEmojis = listOf(
    "👍", "👎", "❤️", "😂", "😮", "😢",
    "🙏", "🔥", "🎉", "👏", "😡", "🤔",
    "😍", "🙌", "💯", "😅", "👀", "✅",
)

/**
 * The reaction picker for the message in [reactFor], shown while it is set. A pick sets our
 * reaction; when we already reacted, a row removes it. Either closes the picker.
 */
@Composable
fun ReactionPicker(engine: Engine, scope: CoroutineScope, reactFor: MutableState<Message?>) {
    val m = reactFor.value ?: return
    // This is our current reaction: the entry for our account id in the message's reaction map. It
    // is null when there is no account id or no entry for it.
    val mine = engine.accountId?.let { m.reactionMap()[it] }
    AlertDialog(
        onDismissRequest = { reactFor.value = null },
        confirmButton = { TextButton({ reactFor.value = null }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.react)) },
        text = {
            Column {
                // chunked(6) splits the 18 emojis into three rows of six; a count that is not a
                // multiple of six would leave a shorter last row.
                for (row in reactionEmojis.chunked(6)) {
                    Row {
                        for (e in row) {
                            // ReactAction is started before reactFor is cleared, so the picker
                            // closes at once without waiting for the reaction to be sent.
                            Text(e, Modifier.clip(CircleShape).clickable { ReactAction(scope, engine, m)(e); reactFor.value = null }
                                .padding(6.dp), fontSize = 26.sp)
                        }
                    }
                }
                if (mine != null) {
                    // Passing null as the reaction removes ours; the launch is not awaited, so the
                    // dialog closes straight away.
                    Row(Modifier.fillMaxWidth().clickable { scope.launch { engine.react(m, null) }; reactFor.value = null }.padding(vertical = 12.dp)) {
                        RemoveMyReactionText(mine)
                    }
                }
            }
        },
    )
}
