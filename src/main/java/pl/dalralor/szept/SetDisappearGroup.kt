package pl.dalralor.szept

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Engine.setDisappear(g: Group, seconds: Int): Boolean = withContext(Dispatchers.IO) {
    g.disappearAfter = seconds
    db.save(g)
    note(g, if (seconds > 0) Strings.get(R.string.disappearing_set, Durations.label(seconds)) else Strings.get(R.string.disappearing_off), true)
    // No catch here, so delivery errors reach the caller after the setting is saved.
    deliverToGroup(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1_000.0,
        "timer", disappearingTime = seconds, group = g.id), g)
}
