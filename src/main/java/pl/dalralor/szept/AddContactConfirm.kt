package pl.dalralor.szept

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Confirms adding the contact of link: the name from the link can be edited first. On success the
 * link is cleared and the new chat opens above the list; a refused link (key_mismatch) shows its
 * message in the dialog.
 */
@Composable
fun AddContactConfirm(engine: Engine, nav: NavHostController, link: MutableState<ContactLink?>) {
    val l = link.value ?: return
    val name = remember(l) { mutableStateOf(l.name ?: "") }
    val error = remember(l) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { link.value = null },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.id_label, l.accountId), color = Sowa.textMuted, fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall)
                OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.name)) }, singleLine = true)
                error.value?.let { Text(it, color = Sowa.warn, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                try {
                    val c = engine.addContact(l, name.value.ifBlank { null })
                    link.value = null
                    nav.navigate("chat/${c.id}") { popUpTo("list") }
                } catch (e: SzeptException) {
                    error.value = e.message
                }
            }) { Text(stringResource(R.string.add)) }
        },
        dismissButton = { TextButton(onClick = { link.value = null }) { Text(stringResource(android.R.string.cancel)) } },
    )
}
