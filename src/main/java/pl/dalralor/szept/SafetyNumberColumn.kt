/*
 * Renders the safety-number block of a contact card inside the caller's column. It shows a
 * heading, the given safety string in monospace, a hint, a verified-in-person switch and, only
 * when the contact's identity has changed, a button to accept the new identity. Both controls act
 * on the passed contact and engine. The switch writes contact.verified and saves the contact
 * through engine.db, and the button passes the contact to engine.acceptNewIdentity.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Safety number section: the number, the in-person verification switch and, after a key change, the accept button.
@Composable
internal fun ColumnScope.SafetyNumberColumn(safety: String, contact: Contact, engine: Engine) {
    Text(stringResource(R.string.safety_number), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
    Text(safety, modifier = Modifier.padding(vertical = 8.dp), fontFamily = FontFamily.Monospace)
    Text(stringResource(R.string.safety_hint), color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        Text(stringResource(R.string.verified_in_person), modifier = Modifier.weight(1f))
        // Keyed on contact and engine, so a different contact or engine gets a fresh callback that
        // writes to that contact; the contact is saved on each toggle.
        val onVerifiedChange = remember(contact, engine) {
            { checked: Boolean ->
                contact.verified = checked; engine.db.save(contact)
            }
        }
        Switch(checked = contact.verified, onCheckedChange = onVerifiedChange)
    }
    if (contact.identityChanged) {
        // Remembered with the same keys, so the button always accepts the identity of the contact
        // currently shown.
        val onClick = remember(engine, contact) {
            {
                engine.acceptNewIdentity(contact)
            }
        }
        TextButton(onClick = onClick) { Text(stringResource(R.string.accept_new_identity)) }
    }
}
