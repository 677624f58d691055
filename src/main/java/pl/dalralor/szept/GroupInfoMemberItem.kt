package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Item content for one contact row in the member picker. */
internal class GroupInfoMemberItem(
    private val items: List<Contact>,
    private val picked: SnapshotStateList<String>,
) {
    /** Shows the contact at [index] with its picked state; clicking toggles it. */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val c = items[index]
        // Reading the snapshot list here makes the row recompose whenever the picked ids change.
        val checked = picked.contains(c.id)
        // Keyed on the contact, so the same toggle instance survives recompositions until the row
        // shows another contact.
        val toggle = remember(c) {
            TogglePickedAction(picked, c)
        }
        MemberPickRow(contact = c, checked = checked, onToggle = toggle)
    }

}
