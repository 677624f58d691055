/*
 * Binds a message so calling it with an emoji launches engine.react in the given scope.
 */
package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReactAction(private val scope: CoroutineScope, private val engine: Engine, private val message: Message) {
    operator fun invoke(emoji: String) { scope.launch { engine.react(message, emoji) } }
}
