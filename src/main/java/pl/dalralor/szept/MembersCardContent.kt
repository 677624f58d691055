package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * The members card of the group card: the other members (tapping one opens the 1:1 chat) and the
 * button that opens the add-members dialog. The dialog itself belongs to GroupInfoScreen, which
 * holds the group; this card only starts a fresh pick and raises [addDialog].
 */
@Composable
fun ColumnScope.MembersCardContent(
    members: List<Contact>,
    others: List<Contact>,
    picked: SnapshotStateList<String>,
    addDialog: MutableState<Boolean>,
    engine: Engine,
    nav: NavHostController,
) {
    Text(stringResource(R.string.members_title), color = Sowa.cyan, fontWeight = FontWeight.SemiBold)
    // The stored member list leaves us out, so the count adds one for us.
    Text(
        pluralStringResource(R.plurals.members, members.size + 1, members.size + 1),
        color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall
    )
    for (c in members) {
        Row(
            Modifier.fillMaxWidth().clickable { nav.navigate("chat/${c.id}") }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(c.name, 36)
            Spacer(Modifier.width(12.dp))
            Text(chatName(engine, c))
        }
    }
    // Disabled when every contact is already a member.
    TextButton(
        onClick = { picked.clear(); addDialog.value = true },
        enabled = others.isNotEmpty()
    ) { Text(stringResource(R.string.add_members)) }
}
