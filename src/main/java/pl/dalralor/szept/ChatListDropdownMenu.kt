/*
 * Provides the chat list's add menu, with one item to add a contact and one to create a group.
 * Each click first sets the caller's plus flag to false and then navigates to a fixed route. The
 * group item is disabled unless at least one contact passes the engine's isSelf check as false.
 * The route strings must match destinations declared in the navigation graph.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

class ChatListDropdownMenu(
    private val nav: NavHostController,
    private val contacts: List<Contact>,
    private val plus: MutableState<Boolean>,
    private val engine: Engine,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The "add" route string has to equal the add-contact destination name, or navigate
        // throws.
        DropdownMenuItem(
            text = { Text(text = stringResource(R.string.add_contact)) },
            onClick = { plus.value = false; nav.navigate("add") },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Rounded.PersonAdd,
                    contentDescription = stringResource(R.string.add_contact)
                )
            })
        // This is evaluated on each recomposition over the whole contacts list. With contacts
        // holding only the user's own entry, any returns false and the item is disabled.
        DropdownMenuItem(
            text = { Text(text = stringResource(R.string.create_group)) },
            onClick = { plus.value = false; nav.navigate("newgroup") },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Rounded.Group,
                    contentDescription = stringResource(R.string.create_group)
                )
            },
            // A group needs at least one contact other than ourselves
            enabled = contacts.any { !engine.isSelf(it) })
    }
}
