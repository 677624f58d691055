/*
 * Lays out the settings screen as one scrolling column of cards: an info column, privacy, chats,
 * server and an about text, followed by a delete button and a version line. No state is created
 * here. Every value is a MutableState passed in by the caller and handed straight on to the card
 * builders. The delete button only raises confirmState, so any confirmation and the wipe itself
 * are left to whatever observes that flag.
 */
package pl.dalralor.szept

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class SettingsScreenContent(private val engine: Engine, private val nameState: MutableState<String>, private val countsState: MutableState<String>, private val lockState: MutableState<Boolean>, private val ctx: Context, private val screenSecState: MutableState<Boolean>, private val listenState: MutableState<Boolean>, private val readRcState: MutableState<Boolean>, private val typingOnState: MutableState<Boolean>, private val serverState: MutableState<String>, private val scope: CoroutineScope, private val serverOkState: MutableState<Boolean?>, private val confirmState: MutableState<Boolean>) {
    @Composable
    fun Content(pad: PaddingValues) {
        // The caller's pad is applied before the fixed 16 dp inset. verticalScroll lets the stack
        // of cards grow taller than the screen.
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The info column is built and then invoked at once through its invoke operator,
            // inside the card.
            Card { SettingsInfoColumn(engine, nameState, countsState)() }

            Card { privacyCard(engine, lockState, ctx, screenSecState, listenState) }

            Card { chatsCard(engine, readRcState, typingOnState) }

            // Content is a ColumnScope extension declared inside SettingsServerCard. run supplies
            // the card object as receiver, and the Card lambda must supply the ColumnScope for
            // this call to compile.
            Card { SettingsServerCard(serverState, engine, scope, serverOkState).run { Content() } }

            Card {
                Text(stringResource(R.string.about), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.about_body),
                    style = MaterialTheme.typography.bodySmall, color = Sowa.textMuted)
            }

            // This only sets confirmState to true and deletes nothing. A repeated tap just writes
            // true again.
            OutlinedButton(
                onClick = { confirmState.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { Text(stringResource(R.string.delete_everything)) }

            // The version is a hardcoded literal passed as the format argument of about_line, so
            // it has to be changed here on each release.
            Text(stringResource(R.string.about_line, "0.4.1"),
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                color = Sowa.textMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
