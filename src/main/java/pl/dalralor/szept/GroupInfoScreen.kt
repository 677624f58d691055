/*
 * Builds the group card from database reads keyed on the version flow, so each change recomputes
 * the group, its members and the contacts that can still be added. The screen keeps local state
 * for the edited name, the picked ids and the two dialogs. It shares one coroutine scope with the
 * content and both dialogs. Adding members and leaving run as coroutines, and leaving goes through
 * LeaveGroupAndPop.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

/**
 * The group card: name, members, disappearing timer and leaving. It re-reads the group on every
 * database change and goes back to the list once the group is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(engine: Engine, nav: NavHostController, id: String) {
    // Taken before the group check, so a leave or add still running is not cancelled when the
    // group disappears from the database.
    val scope = rememberCoroutineScope()
    // Each new version value re-runs the remembered reads below that are keyed on it.
    val v by engine.db.version.collectAsState()
    val group = remember(v) { engine.db.group(id) }
    // A missing group pops back to "list" once through LaunchedEffect(Unit). The return skips the
    // rest, so no state or dialogs are set up for it.
    if (group == null) {
        LaunchedEffect(Unit) { nav.popBackStack("list", false) }
        return
    }
    // Member ids with no stored contact are skipped by mapNotNull, so this list can be shorter
    // than group.members.
    val members = remember(v) { group.members.mapNotNull(engine.db::contact) }
    // These are the candidates for adding: every contact except ourselves and the current members.
    val others = remember(v) { engine.db.contacts().filter { !engine.isSelf(it) && it.id !in group.members } }
    // Seeded once from the group, so later database changes do not reset the edited name.
    val name = remember { mutableStateOf(group.name) }
    // Holds the contact ids ticked in the add dialog. They survive closing the dialog and are
    // cleared only after an add finishes.
    val picked = remember { mutableStateListOf<String>() }
    val addDialog = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.group)) },
            navigationIcon = { GroupBackButton(nav).Content() }
        )
    }) { pad ->
        GroupInfoScreenContent(pad, group, scope, engine, name, members, others, picked, addDialog, nav, confirmLeave)
    }

    // The contacts that are not members yet, each with a checkbox; confirming adds the picked ones.
    if (addDialog.value) {
        AlertDialog(
            onDismissRequest = { addDialog.value = false },
            title = { Text(stringResource(R.string.pick_members)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(others.size) { GroupInfoMemberItem(others, picked).run { Item(it) } }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Only ticked contacts still present in others are added, so an id
                            // whose contact has meanwhile become a member is dropped. If
                            // addMembersAction throws, the line after it does not run, and the
                            // picks and the dialog stay as they are.
                            addMembersAction(engine, group, others.filter { it.id in picked })
                            picked.clear(); addDialog.value = false
                        }
                    },
                    enabled = picked.isNotEmpty()
                ) { Text(stringResource(R.string.add_selected)) }
            },
            dismissButton = { TextButton({ addDialog.value = false }) { Text(stringResource(R.string.card_cancel)) } }
        )
    }

    // Leaving deletes the group's chat here, so it is confirmed first.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            title = { Text(stringResource(R.string.leave_title)) },
            text = { Text(stringResource(R.string.leave_confirm), style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                TextButton({
                    // The dialog closes before leaving starts, so it cannot be confirmed twice
                    // while the leave is running.
                    confirmLeave.value = false
                    scope.launch { LeaveGroupAndPop(engine, group, nav).run() }
                }) { Text(stringResource(R.string.leave_yes), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton({ confirmLeave.value = false }) { Text(stringResource(R.string.card_cancel)) } }
        )
    }
}
