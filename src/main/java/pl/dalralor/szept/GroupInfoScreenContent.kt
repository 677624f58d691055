/*
 * Builds the group details screen as one scrolling column of cards: renaming, members, the
 * disappearing-message duration and a leave button. The caller owns all mutable state (name,
 * picked, addDialog, confirmLeave), and this code only writes to that state or launches engine
 * calls in the given scope. A rename stays local in the shared name state until Save is pressed.
 * Leaving only raises confirmLeave, so the caller must confirm and perform it.
 */
package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The members and others lists, picked, addDialog and nav are passed unchanged to
 * MembersCardContent; this function reads none of them itself.
 */
@Composable
fun GroupInfoScreenContent(pad: PaddingValues, group: Group, scope: CoroutineScope, engine: Engine, name: MutableState<String>, members: List<Contact>, others: List<Contact>, picked: SnapshotStateList<String>, addDialog: MutableState<Boolean>, nav: NavHostController, confirmLeave: MutableState<Boolean>) {
    Column(
        Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card { NameCardContent(group, scope, engine, name) }
        Card { MembersCardContent(members, others, picked, addDialog, engine, nav) }
        Card {
            Text(stringResource(R.string.disappearing), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
            // The whole row is the click target, and the radio button has onClick = null so a tap
            // is handled once. The selection follows group.disappearAfter, so the mark moves only
            // after the engine has changed the group and this screen recomposes with it.
            for ((value, label) in Durations.options) {
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { engine.setDisappear(value, group) } }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = group.disappearAfter == value, onClick = null)
                    Text(stringResource(label))
                }
            }
        }
        // Only sets the flag; nothing is left or sent to the engine from here.
        OutlinedButton(
            { confirmLeave.value = true }, Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) { Text(stringResource(R.string.leave)) }
    }
}

/**
 * Declared on ColumnScope so the save button and ID text stack beneath the name row inside the
 * card's column.
 */
@Composable
fun ColumnScope.NameCardContent(
    group: Group,
    scope: CoroutineScope,
    engine: Engine,
    name: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        GroupAvatar(56)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the field whatever width remains after the 56 avatar and 12.dp spacer.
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
        // For example, " Team " against a group named "Team" trims to equal and shows no button,
        // and "   " is rejected as blank. The action receives the state itself rather than its
        // current text.
        TextButton(onClick = { scope.launch { RenameGroupAction(engine, group, name).run() } }) {
            Text(stringResource(R.string.save))
        }
    }
    // The ID is formatted into the string resource and shown in monospace.
    Text(
        text = stringResource(R.string.group_id, group.id),
        modifier = Modifier.padding(top = 8.dp),
        color = Sowa.textMuted,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.labelSmall,
    )
}
