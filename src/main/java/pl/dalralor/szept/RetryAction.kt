/*
 * Binds a message so calling it launches engine.retry in the given scope without suspending.
 */
package pl.dalralor.szept

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryAction(private val scope: CoroutineScope, private val engine: Engine, private val message: Message) {
    operator fun invoke() { scope.launch { engine.retry(message) } }
}
