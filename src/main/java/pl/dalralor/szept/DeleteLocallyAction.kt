/*
 * Binds a message so calling it runs engine.deleteLocally directly, with no coroutine.
 */
package pl.dalralor.szept

class DeleteLocallyAction(private val engine: Engine, private val message: Message) {
    operator fun invoke() { engine.deleteLocally(message) }
}
