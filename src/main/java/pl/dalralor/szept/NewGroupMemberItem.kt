/*
 * Draws the member-picker row for the contact at an index, shown as selected when its id is in the
 * shared selection list.
 */
package pl.dalralor.szept

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class NewGroupMemberItem(
    private val items: List<Contact>,
    private val selected: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(index: Int) {
        val c = items[index]
        val sel = selected.contains(c.id)
        // Keyed on the contact, so recomposition reuses the same toggle callback.
        val onToggle: () -> Unit = remember(c) { ToggleContactSelection(selected, c) }
        MemberPickRow(c, sel, onToggle)
    }
}
