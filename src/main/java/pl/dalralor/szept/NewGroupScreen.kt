/*
 * Builds the new-group form from the stored contacts and reloads that list whenever the database
 * version changes. The group name and the picked entries live in remembered state that the name
 * fields, the per-row item and the Create button all share. Create stays disabled until the name
 * has non-blank text and at least one contact is picked. It then launches the create-and-open step
 * in the screen's own coroutine scope.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/** The new-group form: a name, the contacts to pick from, and Create, which opens the new group. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupScreen(engine: Engine, nav: NavHostController) {
    // Each change of db.version gives a new v, and that key makes the contacts list below load
    // again.
    val v by engine.db.version.collectAsState()
    // Our own Note to Self contact is never a member.
    val contacts = remember(v) { engine.db.contacts().filter { !engine.isSelf(it) } }
    val nameState = remember { mutableStateOf("") }
    // Because this is a snapshot list, adding or removing entries from a row recomposes the Create
    // button's enabled check.
    val selected = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // Keyed on contacts, so a reloaded list gets a new row renderer that indexes into that same
    // list.
    val memberItem = remember(contacts) { NewGroupMemberItem(contacts, selected) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.create_group)) },
            navigationIcon = { NewGroupBackButton(nav) }
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            NewGroupNameFields(nameState)
            LazyColumn(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // Rows get indexes from 0 to contacts.size - 1, so three contacts give memberItem
                // 0, 1 and 2.
                items(contacts.size) { memberItem(it) }
            }
            // The create step gets the same contacts list and the same name and selection states
            // that the form edits.
            Button(
                onClick = { scope.launch { CreateGroupAndOpen(engine, contacts, nav, nameState, selected).run() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = nameState.value.isNotBlank() && selected.isNotEmpty()
            ) { Text(stringResource(R.string.create)) }
        }
    }
}
