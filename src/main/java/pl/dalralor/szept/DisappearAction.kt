package pl.dalralor.szept

// Applies the chosen disappearing-message timer to the contact.
internal suspend fun disappearAction(engine: Engine, seconds: Int, contact: Contact) {
    // Suspends, so callers must run it inside a coroutine.
    engine.setDisappear(seconds, contact)
}
