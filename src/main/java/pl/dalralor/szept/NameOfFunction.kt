package pl.dalralor.szept

class NameOfFunction(you: String, engine: Engine, title: String) {
    private val you = you
    private val engine = engine
    private val title = title
    /**
     * Binds you, engine and title once, so callers pass only the message.
     */
    operator fun invoke(m: Message): String = nameOf(you, engine, title, m)
}
