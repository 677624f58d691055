package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReactAction(scope: CoroutineScope, engine: Engine, message: Message) {
    private val scope = scope
    private val engine = engine
    private val message = message
    /**
     * Launched in scope, so invoke returns before the engine call runs.
     */
    operator fun invoke(emoji: String) { scope.launch { engine.react(message, emoji) } }
}
