/*
 * Shows the user's own section in settings: an editable display name, the account id, and the
 * one-time key counts. The counts are read from counts as a ready-made string. Each name edit goes
 * to both the local state and the engine.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SettingsInfoColumn(
    private val engine: Engine,
    private val name: MutableState<String>,
    private val counts: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text(text = stringResource(R.string.section_me), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
        // Remembered per engine, so recomposition reuses this callback while the engine stays the
        // same.
        val onValueChange: (String) -> Unit = remember(engine) {
            { v ->
                name.value = v
                // Set on every keystroke, not only when editing ends.
                engine.displayName = v
            }
        }
        OutlinedTextField(value = name.value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.display_name)) }, singleLine = true)
        // A null account id is formatted as an empty id rather than the text "null".
        Text(text = stringResource(R.string.my_id, engine.accountId ?: ""), modifier = Modifier.padding(top = 6.dp), color = Sowa.textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
        Text(text = stringResource(R.string.one_time_keys, counts.value), color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
