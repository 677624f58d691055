package pl.dalralor.szept

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called inside a Column, where the row, the optional save button and the id text stack as
 * children. The caller owns the name state.
 */
@Composable
private fun ColumnScope.GroupInfoScreenContent(
    group: Group,
    scope: CoroutineScope,
    engine: Engine,
    name: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        GroupAvatar(56)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the field whatever width is left after the 56 avatar and the 12 dp gap.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.group_name)) },
            singleLine = true,
        )
    }
    // Offer saving only when the edited name differs from the current one and is not blank
    if (name.value.trim() != group.name && name.value.isNotBlank()) {
        // The click handler cannot suspend, so the rename is launched in the caller's scope. It
        // receives the state holder, not a copy of its text.
        TextButton(onClick = { scope.launch { renameGroup(engine, group, name)} }) {
            Text(stringResource(R.string.save))
        }
    }
    Text(
        text = stringResource(R.string.group_id, group.id),
        modifier = Modifier.padding(top = 8.dp),
        color = Sowa.textMuted,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.labelSmall,
    )
}
