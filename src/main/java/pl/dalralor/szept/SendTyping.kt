package pl.dalralor.szept

import java.util.UUID
import kotlinx.coroutines.launch

fun Engine.sendTyping(t: Engine.Target, op: String) {
    // Runs in the engine scope, so the caller never waits for delivery.
    scope.launch {
        t.fire(MessageContent(
            UUID.randomUUID().toString(), System.currentTimeMillis() / 1_000.0,
            "typing", group = t.g?.id,
            typing = op
        ))
    }
}
