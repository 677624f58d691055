package pl.dalralor.szept

class SendTextCoroutine(t: suspend (String, String) -> Unit, text: String, ed: String) {
    private val onSendText = t
    private val text = text
    private val reply = ed

    suspend operator fun invoke() {
        // Both strings are fixed at construction, so later draft changes are not sent.
        onSendText(text, reply)
    }
}
