/*
 * Renders the server section: a URL field bound to serverState, a check button, a status icon and
 * a note. Typing changes only serverState. The engine's serverUrl is written only when the check
 * button is pressed, and that press also launches checkServer in the supplied scope with
 * serverOkState to report into. The icon follows that nullable flag.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsServerCard(private val serverState: MutableState<String>, private val engine: Engine, private val scope: CoroutineScope, private val serverOkState: MutableState<Boolean?>) {
    @Composable
    fun ColumnScope.Content() {
        Text(stringResource(R.string.server), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = serverState.value, onValueChange = { serverState.value = it },
            label = { Text(stringResource(R.string.server_url)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the value given to the engine is trimmed, so spaces stay in the field but never
            // reach serverUrl. The URL is set before the check coroutine starts.
            TextButton(onClick = {
                engine.serverUrl = serverState.value.trim()          // updates immediately
                scope.launch { checkServer(engine, serverOkState) }
            }) { Text(stringResource(R.string.check)) }
            // serverOkState has three states: true shows a check mark, false shows a warning icon,
            // and null shows no icon at all.
            when (serverOkState.value) {
                true -> Icon(Icons.Filled.CheckCircle, stringResource(R.string.server_ok), tint = Sowa.ok)
                false -> Icon(Icons.Filled.Error, stringResource(R.string.server_unreachable), tint = Sowa.warn)
                else -> {}
            }
        }
        // This note is shown whatever the check result is.
        Text(stringResource(R.string.server_sees),
            color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
