package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryAction(scope: CoroutineScope, engine: Engine, message: Message) {
    private val scope = scope
    private val engine = engine
    private val message = message
    /**
     * Launched in scope, so invoke returns before the retry finishes.
     */
    operator fun invoke() { scope.launch { engine.retry(message) } }
}
