package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollToIdAction(indexById: Map<String, Int>, scope: CoroutineScope, listState: LazyListState) {
    private val indexById = indexById
    private val scope = scope
    private val listState = listState

    operator fun invoke(id: String) {
        // An id missing from the map is ignored and no scroll is launched.
        val idx = indexById[id] ?: return
        // The animated scroll suspends, so it runs in the given scope.
        scope.launch { listState.animateScrollToItem(idx) }
    }
}
