package pl.dalralor.szept

/** Sends [text] through the chat's send function, as a reply to the message id [reply] if set. */
suspend fun sendText(onSendText: suspend (String, String?) -> Unit, text: String, reply: String?) {
    onSendText(text, reply)
}
