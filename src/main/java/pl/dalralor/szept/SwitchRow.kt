/*
 * Draws one labelled switch for a settings screen; a tap anywhere on the row writes the new value
 * into the shared state and then passes it to onChange, so the caller only has to store it.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

/** A settings switch with its label; the whole row toggles. onChange stores the new value. */
@Composable
fun SwitchRow(label: Int, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(state.value, role = Role.Switch) { state.value = it; onChange(it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f), color = Sowa.ink)
        // onCheckedChange is null, so the switch only mirrors state.value and takes no input of
        // its own; the row's toggleable handles every tap, and a tap is never applied twice.
        Switch(checked = state.value, onCheckedChange = null)
    }
}
