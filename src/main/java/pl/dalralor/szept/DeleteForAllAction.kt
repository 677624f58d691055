package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteForAllAction(scope: CoroutineScope, engine: Engine, message: Message) {
    private val scope = scope
    private val engine = engine
    private val message = message
    operator fun invoke() { scope.launch { engine.deleteForAll(message) } }
}
