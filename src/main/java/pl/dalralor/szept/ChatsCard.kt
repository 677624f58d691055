/*
 * Draws the chat section of settings as a heading and two switches, each passing its new value to
 * the engine.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** Settings card: read receipts and typing indicators. */
@Composable
fun ColumnScope.chatsCard(engine: Engine, readRcState: MutableState<Boolean>, typingOnState: MutableState<Boolean>) {
    Text(stringResource(R.string.chats), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
    // The state holds what the switch shows, and the lambda passes each new value on to the engine
    // flag.
    SwitchRow(R.string.read_receipts, readRcState) { engine.readReceipts = it }
    SwitchRow(R.string.typing_indicators, typingOnState) { engine.typingIndicators = it }
}
