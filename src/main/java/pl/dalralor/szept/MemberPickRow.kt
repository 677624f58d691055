package pl.dalralor.szept

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A contact row with a checkbox; tapping anywhere on the row calls [onToggle]. */
@Composable
fun MemberPickRow(contact: Contact, checked: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(contact.name, 36)
        Spacer(Modifier.width(12.dp))
        Text(contact.name, Modifier.weight(1f))
        // onCheckedChange is null so the row's toggleable handles the tap and it is not handled
        // twice.
        Checkbox(checked = checked, onCheckedChange = null)
    }
}
