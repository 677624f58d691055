/*
 * Draws the top of a contact card in one of two modes chosen by self. In self mode it shows a
 * fixed avatar, the note-to-self title and an info line. In contact mode it shows an avatar built
 * from the name, an editable name field and the contact's id. The name comes from a MutableState
 * owned by the caller, and edits update that state and contact.name together, so the avatar and
 * the field read the same value.
 */
package pl.dalralor.szept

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Header row of the contact card: avatar plus an editable name (or the note-to-self title), then the id line.
@Composable
internal fun ColumnScope.SelfOrContactRow(self: Boolean, contact: Contact, engine: Engine, name: MutableState<String>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (self) { SelfAvatar(56); Spacer(Modifier.width(12.dp)); Text(stringResource(R.string.note_to_self), style = MaterialTheme.typography.titleMedium) }
        else {
            // An empty name shows the avatar with "?" rather than a blank label, e.g. right after
            // the field is cleared.
            Avatar(name.value.ifEmpty { "?" }, 56); Spacer(Modifier.width(12.dp))
            // Renaming is persisted immediately on every edit.
            val onName = remember(contact, engine) {
                { v: String ->
                    name.value = v; contact.name = v; engine.db.save(contact)
                }
            }
            OutlinedTextField(name.value, onName, Modifier.weight(1f),
                label = { Text(stringResource(R.string.name)) }, singleLine = true)
        }
    }
    // In self mode fontFamily is null, so the text keeps the default font of its style; a
    // contact's id is shown in monospace.
    Text(text = if (self) stringResource(R.string.note_to_self_info) else stringResource(R.string.id_label, contact.id),
        style = if (self) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelSmall,
        color = Sowa.textMuted, modifier = Modifier.padding(top = 8.dp),
        fontFamily = if (self) null else FontFamily.Monospace)
}
