package pl.dalralor.szept

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Engine.sendBlob(data: ByteArray, t: Engine.Target, id: String, kind: String, fn: String?, mime: String?, dur: Double, replyTo: String?, w: Int, h: Int, localFile: String?) = withContext(Dispatchers.IO) {
    // Each blob is encrypted whole and uploaded whole, so the limit is 32 MB per file.
    if (data.size > 33_554_432) throw SzeptException(Strings.get(R.string.file_too_big, 32))

    // The message is saved before encryption and upload, so a failure below can still mark it
    // status 3.
    val msg = t.newMessage(id, "", kind, System.currentTimeMillis(), replyTo)
    msg.attW = w
    msg.attH = h
    msg.fileName = fn
    msg.mime = mime
    msg.duration = dur
    msg.attachmentFile = localFile ?: saveMedia(data, extensionFor(kind, fn))
    t.touch(msg.sentAt)
    db.save(msg)

    // Local targets skip the upload: the saved message is marked status 1 right away, and typing
    // is not cleared.
    if (t.local) { msg.status = 1; db.save(msg); return@withContext }
    typingDone(t)
    try {
        val (blob, key) = SzeptProtocol.encryptAttachment(data)
        val a = api.uploadAttachment(blob)
        val att = Attachment(a, key.first.b64(), key.second.b64(), blob.size, w, h)
        // Duration is sent only for audio.
        t.send(msg, t.content(msg.id, msg.sentAt, kind, attachment = att, replyTo = replyTo, fileName = fn, mime = mime, duration = if (kind == "audio") dur else null))
    } catch (e: Exception) { msg.status = 3; db.save(msg); lastError.value = e.message }
}
