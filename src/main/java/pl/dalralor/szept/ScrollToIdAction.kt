/*
 * Animates the list to the index that indexById gives for an id.
 */
package pl.dalralor.szept

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollToIdAction(private val indexById: Map<String, Int>, private val scope: CoroutineScope, private val listState: LazyListState) {
    operator fun invoke(id: String) {
        // An id missing from the map does nothing and launches no scroll.
        val idx = indexById[id] ?: return
        scope.launch { listState.animateScrollToItem(idx) }
    }
}
