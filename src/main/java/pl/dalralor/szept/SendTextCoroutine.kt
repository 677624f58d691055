/*
 * Holds text and reply so a later suspend call passes both to onSendText.
 */
package pl.dalralor.szept

class SendTextCoroutine(private val onSendText: suspend (String, String) -> Unit, private val text: String, private val reply: String) {
    suspend operator fun invoke() {
        onSendText(text, reply)
    }
}
