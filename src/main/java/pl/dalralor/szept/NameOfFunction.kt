/*
 * Binds you, engine and title so nameOf needs only the message.
 */
package pl.dalralor.szept

class NameOfFunction(private val you: String, private val engine: Engine, private val title: String) {
    operator fun invoke(m: Message): String = nameOf(you, engine, title, m)
}
