/*
 * Flips one contact's id in or out of a shared selection list, adding it when absent and removing
 * it when present.
 */
package pl.dalralor.szept

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Toggles a contact in the selection set. */
internal class ToggleContactSelection(
    private val selected: SnapshotStateList<String>,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        if (selected.contains(contact.id)) {
            selected.remove(contact.id)
        } else {
            selected.add(contact.id)
        }
    }

}
