package pl.dalralor.szept

import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Leaves the group, then pops back to the list screen. */
internal class LeaveGroupAndPop(
    private val engine: Engine,
    private val group: Group,
    private val nav: NavHostController,
) {
    suspend fun run() {
        // The pop runs only after leaveGroup returns; if it throws, the screen stays. The "list"
        // entry itself stays on the stack.
        engine.leaveGroup(group)
        // Navigation must run on the main thread, whichever thread leaveGroup resumed on.
        withContext(Dispatchers.Main.immediate) { nav.popBackStack("list", inclusive = false) }
    }
}
