package pl.dalralor.szept

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Engine.sendTextTo(text: String, t: Engine.Target, replyTo: String?) = withContext(Dispatchers.IO) {
    // Text that is empty or only whitespace is neither saved nor sent.
    val body = text.trim()
    if (body.isEmpty()) return@withContext
    val msg = t.newMessage(UUID.randomUUID().toString(), body, "text", System.currentTimeMillis(), replyTo)
    t.touch(msg.sentAt)
    db.save(msg)
    typingDone(t)
    t.send(msg, t.content(
        msg.id, msg.sentAt, "text", body,
        replyTo = replyTo
    ))
}
