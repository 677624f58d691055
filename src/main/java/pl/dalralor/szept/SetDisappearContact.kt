package pl.dalralor.szept

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Engine.setDisappear(c: Contact, seconds: Int) = withContext(Dispatchers.IO) {
    // Any value of 0 or below is shown as off.
    c.disappearAfter = seconds
    db.save(c)
    db.save(Message(UUID.randomUUID().toString(), c.id,
        if (seconds > 0) Strings.get(R.string.disappearing_set, Durations.label(seconds)) else Strings.get(R.string.disappearing_off),
        true, System.currentTimeMillis(), 1))
    // Notify the other side so both timers agree.
    if (isSelf(c)) return@withContext
    // A failed delivery is kept in lastError only; the local setting and notice stay.
    try { deliver(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1_000.0,
        "timer", disappearingTime = seconds), c)
    } catch (e: Exception) { lastError.value = e.message }
}
