/*
 * Binds a message so calling it launches engine.deleteForAll in the given scope without suspending
 * the caller.
 */
package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteForAllAction(private val scope: CoroutineScope, private val engine: Engine, private val message: Message) {
    operator fun invoke() { scope.launch { engine.deleteForAll(message) } }
}
