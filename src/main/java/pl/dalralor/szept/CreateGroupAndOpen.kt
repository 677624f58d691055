package pl.dalralor.szept

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates a group from the selected contacts, then opens it. */
internal class CreateGroupAndOpen(
    private val engine: Engine,
    private val contacts: List<Contact>,
    private val nav: NavHostController,
    private val nameState: MutableState<String>,
    private val selected: SnapshotStateList<String>,
) {
    suspend fun run() {
        val g = engine.createGroup(
            nameState.value,
            contacts.filter { it.id in selected },
        )
        // Popping first means back from the new group skips this form. Navigation must run on the
        // main thread, whichever thread createGroup resumed on.
        withContext(Dispatchers.Main.immediate) {
            nav.popBackStack()
            nav.navigate("group/${g.id}")
        }
    }

}
