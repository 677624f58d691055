package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** Row body for the search hits list. The per-row `onClick` is remembered
 *  per navigation controller and message. */
class SearchHitItemContent(
    private val items: List<Message>,
    private val engine: Engine,
    private val selfName: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index comes from the lazy list and must lie within items.
        val m = items[index]
        // Keyed on nav and m, so the action is rebuilt only when either changes, not when engine
        // or selfName do.
        val onClick = remember(nav, m) { NavigateToChatAction(nav, m) }
        SearchHitRow(engine, m, selfName, onClick)
    }
}
