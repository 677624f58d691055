/*
 * Lays out the name section of the new-group form inside a column: an avatar beside a single-line
 * name field, then a muted hint below. The field both shows and updates the caller's nameState, so
 * the typed name lives in state the caller owns and can read later.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** A Row of [GroupAvatar] and the group name [OutlinedTextField], plus a hint text. */
@Composable
internal fun ColumnScope.NewGroupNameFields(nameState: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        GroupAvatar(sizeDp = 56)
        Spacer(Modifier.width(12.dp))
        // The weight of 1f gives the field all the row width left after the 56 dp avatar and the
        // 12 dp spacer.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            label = { Text(stringResource(R.string.group_name)) },
            placeholder = { Text(stringResource(R.string.group_name_hint)) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
    // This text sits outside the Row, so the column places it under the avatar and field, 8 dp
    // down.
    Text(stringResource(R.string.group_hint), color = Sowa.textMuted,
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
}
