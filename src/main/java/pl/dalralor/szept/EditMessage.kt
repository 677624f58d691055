package pl.dalralor.szept

/** Sends the new [text] of our own message [m]; nothing happens without an engine. */
suspend fun editMessage(engine: Engine?, m: Message, text: String) {
    engine?.edit(m, text)
}
