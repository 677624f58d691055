/*
 * Shows a modal list of forward targets, read from the database once. A pick or a cancel clears
 * the shared state, and the dialog disappears on the next composition.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks where to forward the message in [forwardFor], shown while it is set: every contact
 * (Note to Self included), then every group. A pick closes the dialog and forwards in [scope].
 */
@Composable
fun ForwardDialog(engine: Engine, scope: CoroutineScope, forwardFor: MutableState<Message?>) {
    // With no message set the function composes nothing, which is how the dialog is hidden.
    val m = forwardFor.value ?: return
    val ctx = LocalContext.current
    // Remembered without keys, so both lists are read once while the dialog stays up and do not
    // follow later database changes.
    val contacts = remember { engine.db.contacts() }
    // Groups marked left are dropped.
    val groups = remember { engine.db.groups().filter { !it.left } }
    // The state is cleared before the launch, so the dialog closes at once while forwarding runs
    // in scope. A group row passes a null contact.
    val onPick: (Contact?, Group?) -> Unit = { c, g ->
        forwardFor.value = null
        scope.launch { forwardMessage(g, engine, m, c, ctx) }
    }
    AlertDialog(
        onDismissRequest = { forwardFor.value = null },
        confirmButton = { TextButton({ forwardFor.value = null }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.forward_to)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Contacts come first, then groups, all in one lazy list; each row gets its index
                // within its own list.
                items(contacts.size) { ForwardContactRow(contacts, it, onPick, engine) }
                items(groups.size) { ForwardGroupRow(groups, onPick)(this, it) }
            }
        },
    )
}
