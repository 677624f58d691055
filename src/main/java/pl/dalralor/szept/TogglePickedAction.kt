package pl.dalralor.szept

import androidx.compose.runtime.snapshots.SnapshotStateList

/** `() -> Unit` that captures the shared `picked` set and the contact [c].
 *
 *  Toggles the id of [c] in the picked set on invocation (remove if
 *  present, add otherwise). */
class TogglePickedAction(
    private val picked: SnapshotStateList<String>,
    private val c: Contact,
) : () -> Unit {
    override fun invoke() {
        // Ids are matched by equality, and remove drops only the first match, so a duplicated id
        // stays picked.
        if (picked.contains(c.id)) picked.remove(c.id) else picked.add(c.id)
    }
}
