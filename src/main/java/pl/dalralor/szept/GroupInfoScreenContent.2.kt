package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders state owned by the caller; this screen only reads it or flips the flags it is given.
 */
@Composable
fun GroupInfoScreenContent(pad: PaddingValues, group: Group, scope: CoroutineScope, engine: Engine, name: MutableState<String>, members: List<Contact>, others: List<Contact>, picked: SnapshotStateList<String>, addDialog: MutableState<Boolean>, nav: NavHostController, confirmLeave: MutableState<Boolean>) {
    Column(
        Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card2 { NameCardContent(group, scope, engine, name) }
        Card2 { MembersCardContent(members, others, picked, addDialog, engine, nav) }
        Card2 {
            Text(stringResource(R.string.disappearing), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
            // One row per option; the selected radio follows group.disappearAfter, so it changes
            // only when a new group value arrives.
            for ((value, label) in Durations.options) {
                // The whole row is the tap target and starts setDisappear in the given scope.
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { engine.setDisappear(value, group) } }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the row's clickable handles the tap and it is not handled
                    // twice.
                    RadioButton(selected = group.disappearAfter == value, onClick = null)
                    Text(stringResource(label))
                }
            }
        }
        // Only raises the confirmation flag; this screen never leaves the group itself.
        OutlinedButton(
            { confirmLeave.value = true }, Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) { Text(stringResource(R.string.leave)) }
    }
}
