package pl.dalralor.szept

class DeleteLocallyAction(engine: Engine, message: Message) {
    private val engine = engine
    private val message = message
    /**
     * Calls the engine directly with no coroutine, unlike the retry, react and delete-for-all
     * actions.
     */
    operator fun invoke() { engine.deleteLocally(message) }
}
