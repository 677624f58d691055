package pl.dalralor.szept

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.UntrustedIdentityException

/**
 * Orchestrates the protocol, database and server. Services and UI go through
 * this class.
 */
class Engine(
    private val app: Context,
    keysDir: File = File(app.noBackupFilesDir, "keys"),
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val prefsName: String = "szept",
    dbName: String = "szept.db",
) {
    init {
        // Strings needs a context before anything else uses it.
        Strings.ctx = app.applicationContext
    }

    val db = Db(app, dbName)
    val store = SignalStore(keysDir)
    private val prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    val proto = SzeptProtocol(store, prefs.getString("account_id", null))
    val api = SzeptApi(
        baseUrl = prefs.getString("server", null) ?: "https://relay.example",
        token = prefs.getString("token", null),
    )

    val accountId: String? get() = proto.accountId
    val registered = MutableStateFlow(accountId != null && api.token != null)
    val connection = MutableStateFlow(Connection.OFFLINE)
    val lastError = MutableStateFlow<String?>(null)

    /** Tells whether the UI is in the foreground. */
    var isForeground: () -> Boolean = { true }

    /** Called when a message arrives. */
    var onIncoming: ((Contact) -> Unit)? = null
    var onIncomingGroup: ((Group) -> Unit)? = null

    /**
     * Created on every access, so saveMedia can write without checking for the directory.
     */
    val mediaDir: File get() = File(app.noBackupFilesDir, "media").apply { mkdirs() }

    var displayName: String
        get() = prefs.getString("display_name", "") ?: ""
        set(v) { prefs.edit().putString("display_name", v).apply() }

    var serverUrl: String
        get() = api.baseUrl
        set(v) {
            // Only values starting with "http" are accepted, which includes https. Anything else
            // is ignored without notice.
            if (v.startsWith("http")) {
                prefs.edit().putString("server", v).apply()
                api.baseUrl = v
            }
        }

    var listenInBackground: Boolean
        get() = prefs.getBoolean("listen_bg", true)
        set(v) { prefs.edit().putBoolean("listen_bg", v).apply() }

    var appLock: Boolean
        get() = prefs.getBoolean("app_lock", false)
        set(v) { prefs.edit().putBoolean("app_lock", v).apply() }

    var screenSecurity: Boolean
        get() = prefs.getBoolean("screen_security", true)
        set(v) { prefs.edit().putBoolean("screen_security", v).apply() }

    var readReceipts: Boolean
        get() = prefs.getBoolean("read_receipts", true)
        set(v) { prefs.edit().putBoolean("read_receipts", v).apply() }

    var typingIndicators: Boolean
        get() = prefs.getBoolean("typing_indicators", true)
        set(v) {
            prefs.edit().putBoolean("typing_indicators", v).apply()
            // Turning indicators off also clears what others are shown as typing.
            if (!v) typing.value = emptyMap()
        }

    val myLink: ContactLink?
        get() = accountId?.let {
            // Null until an account id exists. The name is left out when the display name is
            // empty.
            ContactLink(it, proto.identityKey.serialize(), displayName.ifEmpty { null })
        }

    // ---- lifecycle ----

    suspend fun register() = withContext(Dispatchers.IO) {
        // The token and account id are persisted before they are used in memory, and start() runs
        // only once both are set.
        val r = api.register(proto.makeRegistration())
        prefs.edit()
            .putString("token", r.token)
            .putString("account_id", r.account_id)
            .apply()
        api.token = r.token
        proto.accountId = r.account_id
        registered.value = true
        start()
    }

    /** Delete everything - server-side account and local data. Irreversible. */
    suspend fun deleteEverything() = withContext(Dispatchers.IO) {
        // The socket and expiry loop stop before anything is deleted, so no incoming message is
        // written into data being wiped.
        stop()
        try { api.deleteAccount() } catch (_: Exception) { /* offline - wipe locally anyway */ }
        // Clearing prefs also drops the token, account id and server URL, and settings return to
        // their defaults.
        prefs.edit().clear().apply()
        db.wipe()
        store.destroy()
        mediaDir.deleteRecursively()
        // Set last, so start() refuses to run until a new registration completes.
        registered.value = false
    }

    fun start() {
        // Without registration nothing starts. The expiry loop and socket are only launched if not
        // already running.
        if (!registered.value) return
        ensureNoteToSelf()
        if (expiryJob?.isActive != true) {
            // Purge expired messages every 20 s.
            expiryJob = scope.launch {
                while (isActive) {
                    purgeExpired()
                    delay(20_000)
                }
            }
        }
        if (socketJob?.isActive != true) connect()
        scope.launch { topUpKeysIfNeeded() }
    }

    fun stop() {
        socketJob?.cancel(); socketJob = null
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null); socket = null
        expiryJob?.cancel(); expiryJob = null
        connection.value = Connection.OFFLINE
    }

    private var socket: WebSocket? = null
    private var socketJob: Job? = null

    /** WebSocket with reconnect + exponential backoff. */
    fun connect() {
        socketJob?.cancel()
        socketJob = scope.launch {
            var backoff = 1_000L
            while (isActive) {
                connection.value = Connection.CONNECTING
                try {
                    // First drain from REST (what arrived while we were offline), then live stream.
                    drainPending()
                    val done = CompletableDeferred<Unit>()
                    val ws = api.webSocket(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            connection.value = Connection.ONLINE
                            lastError.value = null
                        }
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            handleIncoming(bytes.toByteArray())
                        }
                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            connection.value = Connection.OFFLINE
                            if (!done.isCompleted) done.complete(Unit)
                        }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            lastError.value = t.message
                            if (!done.isCompleted) done.complete(Unit)
                        }
                    })
                    socket = ws
                    // Backoff resets as soon as a socket object is obtained, before onOpen. It
                    // only grows past 1 s while drainPending or opening the socket throws, giving
                    // waits of 1, 2, 4, 8, 16, 30, 30 s and so on.
                    backoff = 1_000
                    // Suspends until onClosed or onFailure. onOpen never completes it, so the loop
                    // reconnects only after the socket ends.
                    done.await()
                } catch (e: Exception) {
                    lastError.value = e.message
                }
                connection.value = Connection.OFFLINE
                delay(backoff)
                backoff = minOf(backoff * 2, 30_000)
            }
        }
    }

    fun drainPending() {
        for (env in api.pending()) {
            handleIncoming(env.content.unb64())
            // A failed ack is ignored. The envelope stays pending and comes back on the next
            // drain, where messages with an id already stored are skipped.
            try { api.ack(env.id) } catch (_: Exception) { }
        }
    }

    fun topUpKeysIfNeeded() {
        if (!registered.value) return
        try {
            val counts = api.keyCounts()
            // A top-up is uploaded when either prekey count is below 10.
            if (minOf(counts.prekeys, counts.kyber_prekeys) < Config.PREKEY_LOW_WATER) {
                api.uploadKeys(proto.makeTopUp())
            }
        } catch (e: Exception) {
            lastError.value = e.message
        }
    }

    // ---- Note to Self ----

    fun isSelf(c: Contact?) = c != null && c.id == accountId
    fun isSelf(id: String?) = id != null && id == accountId

    /** The Note to Self contact, created on first use with our own key. */
    fun ensureNoteToSelf(): Contact? {
        val me = accountId ?: return null
        db.contact(me)?.let { return it }
        // Our own contact is created as verified because it holds our own identity key.
        val c = Contact(
            id = me,
            name = Strings.get(R.string.note_to_self),
            identityKey = proto.identityKey.serialize(),
            verified = true,
            lastActivity = 0L,
        )
        db.save(c)
        return c
    }

    // ---- contacts ----

    fun addContact(link: ContactLink, name: String?): Contact {
        db.contact(link.accountId)?.let { existing ->
            if (!existing.identityKey.contentEquals(link.identityKey)) {
                // The ID we're adding is already bound to another key. Do not overwrite.
                throw SzeptException(Strings.get(R.string.key_mismatch))
            }
            // A blank name leaves the existing name unchanged.
            if (!name.isNullOrBlank()) { existing.name = name; db.save(existing) }
            return existing
        }
        // The name is the given non-blank name, then the link's name, then a short label with the
        // first 6 characters of the id.
        val c = Contact(
            id = link.accountId,
            name = name?.ifBlank { null } ?: link.name ?: Strings.get(R.string.contact_short, link.accountId.take(6)),
            identityKey = link.identityKey,
        )
        // Pin the key given in the link.
        store.pinIdentity(
            IdentityKey(link.identityKey),
            SzeptProtocol.address(link.accountId),
        )
        db.save(c)
        return c
    }

    /** The user accepted that this contact has a new key. */
    fun acceptNewIdentity(c: Contact) {
        // Identity and session are dropped first, so the next send finds no session. ensureSession
        // then builds a new one from the server bundle with the accepted key.
        store.forgetIdentityAndSession(SzeptProtocol.address(c.id))
        store.pinIdentity(
            IdentityKey(c.identityKey),
            SzeptProtocol.address(c.id),
        )
        c.identityChanged = false
        c.verified = false // verification was for the old key
        db.save(c)
    }

    fun delete(c: Contact) {
        db.messages(c.id).forEach { removeMedia(it) }
        // Note to Self keeps its contact row and only loses its messages. Other contacts also lose
        // the stored identity and session.
        if (isSelf(c)) {
            db.deleteMessagesOf(c.id)
            return
        }
        store.forgetIdentityAndSession(SzeptProtocol.address(c.id))
        db.deleteContact(c.id)
    }

    // ---- sending ----
    //
    // A chat is either a 1:1 contact or a group; the senders below work
    // against a Target.

    private suspend fun sendTextTo(text: String, t: Target, replyTo: String?) =
        withContext(Dispatchers.IO) {
            // Text that is empty or only whitespace is neither saved nor sent.
            val body = text.trim()
            if (body.isEmpty()) return@withContext
            // The row is saved before sending, so a failed send leaves a status-3 message that
            // retry can resend.
            val m = t.newMessage(UUID.randomUUID().toString(), body, "text", System.currentTimeMillis(), replyTo)
            db.save(m)
            t.touch(m.sentAt)
            typingDone(t)
            // content() sends ts in seconds as a Double, so 1500 ms becomes 1.5. Receivers
            // multiply by 1000 to get ms again.
            t.send(m, t.content(m.id, m.sentAt, "text", body, replyTo = replyTo))
        }

    private suspend fun sendBlob(
        data: ByteArray, kind: String, t: Target, w: Int = 0, h: Int = 0,
        fn: String? = null, mime: String? = null, dur: Double = 0.0,
        replyTo: String? = null, id: String = UUID.randomUUID().toString(), localFile: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        // Passing localFile reuses the existing file, so a retry does not write a second copy.
        val m = t.newMessage(id, "", kind, System.currentTimeMillis(), replyTo).apply {
            attW = w; attH = h; fileName = fn; this.mime = mime; duration = dur
            attachmentFile = localFile ?: saveMedia(data, extensionFor(kind, fn))
        }
        db.save(m)
        t.touch(m.sentAt)
        // Sending stops our typing indicator in this chat.
        typingDone(t)
        // Encrypt and upload the attachment; only the key travels in the message.
        val att = if (t.local) null else try {
            val (blob, key) = SzeptProtocol.encryptAttachment(data)
            Attachment(api.uploadAttachment(blob), key.first.b64(), key.second.b64(), w, h)
        } catch (e: Exception) {
            // Upload failure marks the message failed and stops. The file saved above stays on
            // disk for retry.
            m.status = Message.FAILED
            lastError.value = e.message
            db.save(m)
            return@withContext
        }
        t.send(m, t.content(m.id, m.sentAt, kind, null, att = att, replyTo = replyTo, fn = fn, mime = mime, dur = dur))
    }

    suspend fun sendText(text: String, c: Contact, replyTo: String? = null) =
        sendTextTo(text, Target(c, null), replyTo)

    suspend fun sendText(text: String, g: Group, replyTo: String? = null) =
        sendTextTo(text, Target(null, g), replyTo)

    suspend fun sendImage(bitmap: Bitmap, c: Contact, replyTo: String? = null) {
        // Downscale and compress before sending.
        val (data, w, h) = prepareImage(bitmap)
        sendBlob(data, "image", Target(c, null), w, h, replyTo = replyTo)
    }

    suspend fun sendImage(bitmap: Bitmap, g: Group, replyTo: String? = null) {
        val (data, w, h) = prepareImage(bitmap)
        sendBlob(data, "image", Target(null, g), w, h, replyTo = replyTo)
    }

    suspend fun sendFile(data: ByteArray, name: String?, mime: String?, c: Contact, replyTo: String? = null) =
        sendBlob(data, "file", Target(c, null), fn = name, mime = mime ?: "application/octet-stream", replyTo = replyTo)

    suspend fun sendFile(data: ByteArray, name: String?, mime: String?, g: Group, replyTo: String? = null) =
        sendBlob(data, "file", Target(null, g), fn = name, mime = mime ?: "application/octet-stream", replyTo = replyTo)

    suspend fun sendAudio(data: ByteArray, dur: Double, c: Contact, replyTo: String? = null) =
        sendBlob(data, "audio", Target(c, null), mime = "audio/mp4", dur = dur, replyTo = replyTo)

    suspend fun sendAudio(data: ByteArray, dur: Double, g: Group, replyTo: String? = null) =
        sendBlob(data, "audio", Target(null, g), mime = "audio/mp4", dur = dur, replyTo = replyTo)

    /** Resend a failed message with the SAME id - the recipient deduplicates on it. */
    suspend fun retry(m: Message): Unit = withContext(Dispatchers.IO) {
        val t = target(m) ?: return@withContext
        // Status 0 is saved first so the message shows as pending while the resend runs.
        m.status = Message.PENDING; db.save(m)
        val f = m.attachmentFile?.let { File(mediaDir, it) }
        if (m.hasAttachment && f != null && f.exists()) {
            // The row is deleted because sendBlob saves a new one under the same id. Its sentAt
            // becomes the resend time, while the text path keeps the original sentAt.
            db.deleteMessage(m.id)
            sendBlob(f.readBytes(), m.kind, t, m.attW, m.attH, m.fileName, m.mime, m.duration, m.replyTo, id = m.id, localFile = m.attachmentFile)
        } else {
            t.send(m, t.content(m.id, m.sentAt, "text", m.text, replyTo = m.replyTo))
        }
    }

    /** The chat a message belongs to. */
    private fun target(m: Message): Target? = when {
        m.groupId != null -> db.group(m.groupId)?.let { Target(null, it) }
        m.contactId != null -> db.contact(m.contactId)?.let { Target(it, null) }
        else -> null
    }

    /** A 1:1 contact or a group - everything needed for a text/file message. */
    private inner class Target(val c: Contact?, val g: Group?) {
        /**
         * The contact's timer wins over the group's. 0 means messages do not disappear.
         */
        val disappear: Int get() = c?.disappearAfter ?: g?.disappearAfter ?: 0

        fun touch(t: Long) {
            if (c != null) { c.lastActivity = t; db.save(c) }
            else if (g != null) { g.lastActivity = t; db.save(g) }
        }

        /** A not-yet-sent message of ours in this chat. */
        fun newMessage(id: String, text: String, kind: String, ts: Long, replyTo: String?) =
            Message(id = id, contactId = c?.id, text = text, isMine = true, sentAt = ts,
                replyTo = replyTo, groupId = g?.id, kind = kind).apply {
                // Our own copy expires relative to the send time. A 60 s timer gives ts + 60 000.
                if (disappear > 0) expiresAt = ts + disappear * 1000L
            }

        /** The wire form of a message addressed to this target. */
        fun content(
            id: String,
            ts: Long,
            kind: String,
            text: String? = null,
            att: Attachment? = null,
            replyTo: String? = null,
            fn: String? = null,
            mime: String? = null,
            dur: Double? = null,
        ) = MessageContent(
            id = id, ts = ts.toDouble() / 1000.0, kind = kind, text = text, att = att,
            expire = disappear.takeIf { it > 0 }, r = replyTo, fn = fn, mime = mime, dur = dur,
            g = g?.id,
        )

        // Note to Self never leaves the device.
        val local: Boolean get() = g == null && isSelf(c)

        /** Fan out and record the outcome. Sending to yourself is always marked as sent. */
        fun send(m: Message, content: MessageContent) {
            if (local) {
                m.status = Message.SENT; db.save(m)
            } else if (g != null) {
                sendGroup(m, content, g)
            } else {
                this@Engine.send(m, content, c!!)
            }
        }

        /** Fan out a signal (delete, edit, reaction) to the recipients; false if a delivery failed. */
        fun fire(content: MessageContent): Boolean {
            if (local) return true
            return if (g != null) deliverToGroup(content, g) else try {
                deliver(content, c!!); true
            } catch (e: Exception) {
                lastError.value = e.message; false
            }
        }
    }

    private fun ensureSession(c: Contact) {
        if (!proto.hasSession(c.id)) {
            proto.processBundle(api.bundle(c.id), c.identityKey)
        }
    }

    /** Encrypt + send. Throws on network/crypto errors. */
    private fun deliver(content: MessageContent, c: Contact) {
        ensureSession(c)
        // The recipient may not have you in their contacts yet - send your display
        // name along with the message so they can show something better than "Unknown".
        val withName = if (displayName.isNotEmpty()) content.copy(name = displayName) else content
        val plaintext = json.encodeToString(MessageContent.serializer(), withName).toByteArray()
        // Kinds in NON_URGENT are sent with the urgent flag set to false. All other kinds are sent
        // as urgent.
        api.deliver(
            listOf(proto.seal(plaintext, c.id, c.identityKey)),
            c.id,
            content.kind !in NON_URGENT,
        )
    }

    private fun send(m: Message, content: MessageContent, c: Contact) {
        try {
            deliver(content, c)
            m.status = Message.SENT // sent to server
        } catch (e: Exception) {
            m.status = Message.FAILED
            lastError.value = e.message
        }
        // Under handleIncoming's lock: a receipt that came back before the upload returned has
        // already moved the stored row past "sent", and stays.
        synchronized(this) {
            if (m.status == Message.SENT) m.status = maxOf(Message.SENT, db.message(m.id)?.status ?: Message.SENT)
            db.save(m)
        }
    }

    // ---- reactions ----

    /** Add (`emoji != null`) or remove (`null`) your reaction. */
    suspend fun react(m: Message, emoji: String?): Unit = withContext(Dispatchers.IO) {
        val t = target(m) ?: return@withContext
        val me = accountId ?: return@withContext
        // The emoji is cut to 8 characters. Blank or null means the reaction is removed.
        val e = emoji?.take(Config.MAX_EMOJI)?.ifBlank { null }
        m.withReaction(me, e)
        db.save(m)
        // The timer is cleared so the reaction signal itself never expires.
        t.fire(t.content(UUID.randomUUID().toString(), System.currentTimeMillis(), "reaction", text = e ?: (m.reactionMap()[me] ?: ""))
            .copy(expire = null, ref = m.id, op = if (e == null) "remove" else "set"))
    }

    // ---- edit / delete ----

    /** Edit one of our own text messages for everyone. */
    suspend fun edit(m: Message, newText: String): Unit = withContext(Dispatchers.IO) {
        val t = target(m) ?: return@withContext
        val text = newText.trim()
        // Only our own, not deleted, text messages can be edited, and the new text must be
        // non-empty after trimming.
        if (!m.isMine || m.deleted || m.kind != "text" || text.isEmpty()) return@withContext
        val now = System.currentTimeMillis()
        // The local change is kept even if the edit fails to reach anyone.
        m.text = text; m.editedAt = now; db.save(m)
        t.fire(t.content(UUID.randomUUID().toString(), now, "edit", text = text).copy(ref = m.id))
    }

    suspend fun deleteForAll(m: Message): Unit = withContext(Dispatchers.IO) {
        val t = target(m) ?: return@withContext
        if (!m.isMine || m.deleted) return@withContext
        markDeleted(m)
        t.fire(t.content(UUID.randomUUID().toString(), System.currentTimeMillis(), "delete").copy(ref = m.id))
    }

    /** Remove the row and its media, locally only. */
    fun deleteLocally(m: Message) {
        removeMedia(m)
        db.deleteMessage(m.id)
    }

    /** Wipe the content but keep the bubble. */
    private fun markDeleted(m: Message) {
        removeMedia(m)
        // Reactions and the reply link are cleared as well, so a deleted bubble keeps no trace of
        // its content.
        m.attachmentFile = null; m.text = ""; m.deleted = true; m.reactions = "{}"; m.replyTo = null; m.fileName = null
        db.save(m)
    }

    // ---- disappearing messages ----

    /** Set the timer locally and tell the contact. */
    suspend fun setDisappear(seconds: Int, c: Contact): Unit = withContext(Dispatchers.IO) {
        c.disappearAfter = seconds
        db.save(c)
        val text = if (seconds > 0) Strings.get(R.string.note_timer_set, displayName, Durations.label(seconds))
            else Strings.get(R.string.note_timer_off, displayName)
        // The local note is saved as sent (status 1) whether or not the timer reaches the contact.
        db.save(Message(id = UUID.randomUUID().toString(), contactId = c.id, text = text, isMine = true, sentAt = System.currentTimeMillis(), status = Message.SENT))
        // Note to Self never reaches the relay.
        if (isSelf(c)) return@withContext
        try {
            deliver(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "timer", expire = seconds), c)
        } catch (e: Exception) {
            lastError.value = e.message
        }
    }

    // ---- forwarding ----

    suspend fun forward(m: Message, c: Contact) = forwardTo(m, Target(c, null))

    suspend fun forward(m: Message, g: Group) = forwardTo(m, Target(null, g))

    private suspend fun forwardTo(m: Message, t: Target) {
        // Deleted messages and service notes are never forwarded.
        if (m.deleted || m.isNote) return
        if (m.hasAttachment) {
            val f = m.attachmentFile?.let { File(mediaDir, it) }?.takeIf { it.exists() }
                ?: throw SzeptException(Strings.get(R.string.forward_no_file))
            val data = withContext(Dispatchers.IO) { f.readBytes() }
            // A forward is a new message with a new id and without the original reply link.
            sendBlob(data, m.kind, t, m.attW, m.attH, m.fileName, m.mime, m.duration)
            return
        }
        sendTextTo(m.text, t, null)
    }

    // ---- receipts ----

    private fun sendReceipt(id: String, c: Contact) = scope.launch {
        if (isSelf(c)) return@launch
        try {
            deliver(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "receipt", ref = id), c)
        } catch (_: Exception) { }
    }

    // ---- groups ----

    private fun sendGroup(m: Message, content: MessageContent, g: Group) {
        m.status = if (deliverToGroup(content, g)) Message.SENT else Message.FAILED
        db.save(m)
    }

    /** Deliver to every recipient; false if one is not a contact or a delivery failed. */
    private fun deliverToGroup(content: MessageContent, g: Group, recipients: List<String> = g.members): Boolean {
        var ok = true
        for (memberId in recipients) {
            val c = db.contact(memberId)
            // A member with no contact row counts as a failure, but the other members still
            // receive the content.
            if (c == null) { ok = false; continue }
            try { deliver(content, c) }
            catch (e: Exception) { ok = false; lastError.value = e.message }
        }
        return ok
    }

    /** A service note in the group's conversation. */
    private fun note(g: Group, text: String, mine: Boolean) {
        db.save(Message(id = UUID.randomUUID().toString(), contactId = null, text = text, isMine = mine,
            sentAt = System.currentTimeMillis(), status = if (mine) Message.SENT else Message.DELIVERED, groupId = g.id))
    }

    /** The full group state: name and every member we know, ourselves included. */
    private fun setContent(g: Group): MessageContent {
        val me = accountId ?: throw SzeptException(Strings.get(R.string.not_registered))
        val self = Member(me, proto.identityKey.serialize().b64(), displayName.ifEmpty { null })
        // Members without a contact row are left out of the list sent. We are always appended last
        // with our own key.
        val known = g.members.mapNotNull { id -> db.contact(id)?.let { c -> Member(c.id, c.identityKey.b64(), c.name) } }
        return MessageContent(
            id = UUID.randomUUID().toString(), ts = System.currentTimeMillis() / 1000.0,
            kind = "group", g = g.id, gname = g.name, members = known + self, op = "set",
        )
    }

    suspend fun createGroup(name: String, members: List<Contact>): Group = withContext(Dispatchers.IO) {
        val g = Group(id = UUID.randomUUID().toString(), name = name, members = members.map { it.id })
        db.save(g)
        note(g, Strings.get(R.string.note_group_created, name), true)
        deliverToGroup(setContent(g), g)
        g
    }

    suspend fun renameGroup(g: Group, name: String): Unit = withContext(Dispatchers.IO) {
        g.name = name; db.save(g)
        note(g, Strings.get(R.string.note_renamed, name), true)
        deliverToGroup(setContent(g), g)
    }

    suspend fun addMembers(g: Group, contacts: List<Contact>): Unit = withContext(Dispatchers.IO) {
        val fresh = contacts.filter { it.id !in g.members }
        if (fresh.isEmpty()) return@withContext
        g.members = (g.members + fresh.map { it.id }).distinct()
        db.save(g)
        note(g, Strings.get(R.string.note_added, fresh.joinToString { it.name }), true)

        // Newcomers need the full membership list - otherwise they'd see nobody
        // in the group apart from themselves.
        deliverToGroup(setContent(g), g) // to everyone, including those just added
    }

    suspend fun leaveGroup(g: Group) = withContext(Dispatchers.IO) {
        val content = MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "group", g = g.id, op = "leave")
        // Leaving is announced before local data goes, and the result is ignored. Local removal
        // happens even if nobody was reached.
        deliverToGroup(content, g)
        db.messagesForGroup(g.id).forEach { removeMedia(it) }
        db.deleteGroup(g.id)
    }

    suspend fun setDisappear(seconds: Int, g: Group): Boolean = withContext(Dispatchers.IO) {
        g.disappearAfter = seconds
        db.save(g)
        note(g, if (seconds > 0) Strings.get(R.string.note_timer_set, displayName, Durations.label(seconds))
            else Strings.get(R.string.note_timer_off, displayName), true)
        deliverToGroup(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "timer", g = g.id, expire = seconds), g)
    }

    fun markRead(g: Group) {
        if (g.unread != 0) { g.unread = 0; db.save(g) }
    }

    /** Learn keys for members we don't have yet - otherwise their messages can't be read. */
    private fun absorbMembers(members: List<Member>) {
        for (m in members) {
            // Only unknown ids are added. An existing contact's key is never changed by a member
            // list from a group.
            if (m.i == accountId || db.contact(m.i) != null) continue
            // The IdentityKey constructor is used only to validate the bytes. Entries whose key
            // does not decode are skipped.
            val key = try { val k = m.k.unb64(); IdentityKey(k); k }
                      catch (e: Exception) { continue }
            val c = Contact(m.i, m.n?.ifBlank { null } ?: Strings.get(R.string.contact_short, m.i.take(6)), key, fromUnknown = true)
            try {
                // A pinning failure is ignored and the contact is still saved, marked fromUnknown.
                store.pinIdentity(IdentityKey(key), SzeptProtocol.address(m.i))
            } catch (_: Exception) { }
            db.save(c)
        }
    }

    /** Incoming group events. [c] is the SENDER, not necessarily a member yet (added groups). */
    private fun handleGroupContent(content: MessageContent, c: Contact, now: Long) {
        val gid = content.g ?: return
        val g = db.group(gid)
        when (content.kind) {
            "group" -> when (content.op) {
                "leave" -> {
                    // Only a current member can leave.
                    if (g == null || !g.members.contains(c.id)) return
                    g.members = g.members - c.id; g.lastActivity = now; db.save(g)
                    note(g, Strings.get(R.string.note_left, c.name), false)
                }
                "set" -> {
                    val members = content.members ?: return
                    if (members.isEmpty()) return
                    // The sender must be on the list, and already a member of a group we know.
                    if (members.none { it.i == c.id }) return
                    // For a group we already know, the sender must already be a member. Only a
                    // group new to us may be created by whoever lists themselves in it.
                    if (g != null && !g.members.contains(c.id)) return

                    absorbMembers(members)
                    val isNew = g == null
                    val group = g ?: Group(id = gid, name = content.gname ?: Strings.get(R.string.group), members = emptyList())
                    // Our own id is removed from the stored list. The note's count adds one back,
                    // so a list of 3 entries including us gives others = 2 and "3 members".
                    val others = members.map { it.i }.filter { it != accountId }.distinct()

                    // The whole member list is replaced, so anyone missing from the "set" list
                    // drops out of the group.
                    group.members = others
                    content.gname?.let { group.name = it }
                    group.lastActivity = now
                    // A newly created group starts with one unread so it stands out in the list.
                    if (isNew) group.unread++
                    db.save(group)

                    note(group, if (isNew) Strings.get(R.string.note_added_you, c.name, group.name)
                        else Strings.get(R.string.note_changed_group, c.name, group.name, Strings.plural(R.plurals.members, others.size + 1)), false)
                    if (isNew && !group.isMuted(now)) onIncomingGroup?.invoke(group)
                }
            }
            "text" -> {
                // ONLY a member may write to the group - otherwise anyone who
                // knows your account ID can drop messages into someone else's chat.
                if (g == null || !g.members.contains(c.id)) return
                // An earlier delivery may have failed half-way and the sender is
                // now retrying - the same id is what tells us it's not new.
                if (db.message(content.id) != null) return
                val m = Message(
                    id = content.id, contactId = null, groupId = gid, senderId = c.id,
                    text = content.text ?: "", isMine = false, sentAt = (content.ts * 1000).toLong(),
                    status = Message.DELIVERED, replyTo = content.r,
                )
                // Same rule as 1:1: the timer runs from the moment the message is received here.
                content.expire?.let { if (it > 0) m.expiresAt = now + it * 1000L }
                db.save(m)
                g.unread++; g.lastActivity = now; db.save(g)
                clearTyping("g:$gid", c.id)
                if (!g.isMuted(now)) onIncomingGroup?.invoke(g)
            }
            "image", "file", "audio" -> {
                val att = content.att ?: return
                if (g == null || !g.members.contains(c.id)) return
                if (db.message(content.id) != null) return
                val m = incomingBlob(content, att, contactId = null, groupId = gid, senderId = c.id, now = now)
                db.save(m)
                g.unread++; g.lastActivity = now; db.save(g)
                clearTyping("g:$gid", c.id)
                if (!g.isMuted(now)) onIncomingGroup?.invoke(g)
                scope.launch { download(m, att) }
            }
            "typing" -> {
                if (g == null || !g.members.contains(c.id)) return
                receiveTyping(content, "g:$gid", c.id)
            }
            "reaction", "delete", "edit" -> {
                if (g == null || !g.members.contains(c.id)) return
                val original = content.ref?.let { db.message(it) } ?: return
                // Only the author of a message may edit or delete it; reactions come from any member.
                val byOwner = original.senderId == c.id
                // The referenced message must belong to this same group, so a member cannot reach
                // messages in other chats through a ref.
                if (original.groupId != gid) return
                applySignal(content, original, byOwner, c.id)
            }
            "timer" -> {
                if (g == null || !g.members.contains(c.id)) return
                g.disappearAfter = content.expire ?: 0
                g.lastActivity = now; db.save(g)
                note(g, if (g.disappearAfter > 0) Strings.get(R.string.note_timer_set, c.name, Durations.label(g.disappearAfter)) else Strings.get(R.string.note_timer_off, c.name), false)
            }
        }
    }

    /** Applies a delete, reaction or edit to the message it refers to. */
    private fun applySignal(content: MessageContent, original: Message, byOwner: Boolean, sender: String) {
        // Deletes and edits need byOwner and also !isMine, so our own messages are never changed
        // by another person's signal.
        when (content.kind) {
            "delete" -> if (byOwner && !original.isMine && !original.deleted) markDeleted(original)
            "reaction" -> {
                if (original.deleted) return
                val e = content.text?.take(Config.MAX_EMOJI)?.ifBlank { null }
                // A "set" reaction with a blank or missing emoji is dropped. Only "remove" may
                // arrive without one.
                if (content.op != "remove" && e == null) return
                original.withReaction(sender, if (content.op == "remove") null else e)
                db.save(original)
            }
            "edit" -> {
                if (byOwner && !original.isMine && !original.deleted && original.kind == "text") {
                    content.text?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        original.text = it; original.editedAt = (content.ts * 1000).toLong(); db.save(original)
                    }
                }
            }
        }
    }

    private fun incomingBlob(content: MessageContent, att: Attachment, contactId: String?, groupId: String?, senderId: String?, now: Long): Message {
        // The file name is cut to 200 characters and every '/' becomes '_', so it can never
        // contain a path separator.
        val m = Message(
            id = content.id, contactId = contactId, groupId = groupId, senderId = senderId,
            text = "", isMine = false, sentAt = (content.ts * 1000).toLong(),
            status = Message.DELIVERED,
            kind = content.kind, attW = att.w, attH = att.h, replyTo = content.r,
            fileName = content.fn?.take(200)?.replace('/', '_'), mime = content.mime, duration = content.dur ?: 0.0,
        )
        content.expire?.let { if (it > 0) m.expiresAt = now + it * 1000L }
        return m
    }

    private fun download(m: Message, att: Attachment) {
        try {
            val ext = extensionFor(m.kind, m.fileName)
            m.attachmentFile = saveMedia(SzeptProtocol.decryptAttachment(api.downloadAttachment(att.id, keep = m.groupId != null), att.key.unb64(), att.nonce.unb64()), ext)
        } catch (e: Exception) {
            // On failure attachmentFile stays null and the text shows the failure string instead.
            m.text = Strings.get(R.string.attachment_failed)
        }
        db.save(m)
    }

    /** File extension for stored media: fixed for images and audio, otherwise taken from the file name. */
    private fun extensionFor(kind: String, name: String?): String {
        if (kind == "image") return "jpg"
        if (kind == "audio") return "m4a"
        // "report.PDF" gives "PDF" and "a.tar.gz" gives "gz". A name with no dot, an empty suffix,
        // one over 8 characters or one with other symbols gives "bin".
        return name?.substringAfterLast('.', "")?.takeIf { it.length in 1..8 && it.all { c -> c.isLetterOrDigit() } } ?: "bin"
    }

    /** Decrypt and handle incoming ciphertext. */
    @Synchronized
    fun handleIncoming(sealed: ByteArray) {
        // This method is synchronized because both the socket listener and drainPending call it,
        // possibly from different threads at once. Decrypting, checking duplicate ids and saving
        // therefore run one envelope at a time.
        val msg = try {
            proto.open(sealed)
        } catch (e: Exception) {
            // Their key has changed: the contact keeps the new key, flagged, until the user accepts it.
            if (e is UntrustedIdentityException) e.untrustedIdentity?.let { k ->
                db.contact(e.name)?.let { it.identityKey = k.serialize(); it.identityChanged = true; it.verified = false; db.save(it) }
            }
            lastError.value = if (e is UntrustedIdentityException)
                Strings.get(R.string.key_changed_accept) else Strings.get(R.string.decrypt_failed, e.message ?: "")
            return
        }
        if (msg.sender == accountId) return // deliveries to our own other devices

        val content = try {
            json.decodeFromString(MessageContent.serializer(), String(msg.plaintext, Charsets.UTF_8))
        } catch (e: Exception) {
            return // unknown envelope version - ignore
        }

        // Typing and receipts only come from contacts we already have; they
        // neither create a contact nor touch its key.
        if (content.kind == "typing" || content.kind == "receipt") {
            val c = db.contact(msg.sender) ?: return
            if (content.kind == "typing") {
                if (content.g != null) {
                    // If it's a group we don't have yet, the event goes nowhere.
                    handleGroupContent(content, c, System.currentTimeMillis())
                } else {
                    receiveTyping(content, "c:${c.id}", c.id)
                }
                return
            }
            // Receipts are 1:1 only.
            if (content.g != null) return
            return handleReceipt(content, c)
        }

        val key = msg.senderIdentity.serialize()

        // The new key is written to the contact but not pinned in the store here.
        // acceptNewIdentity pins it once the user agrees.
        val c = db.contact(msg.sender)?.also { existing ->
            if (!existing.identityKey.contentEquals(key)) {
                // Their key has changed - flag it for the user.
                existing.identityKey = key
                existing.identityChanged = true
                existing.verified = false
            }
        } ?: Contact(
            // Not a contact yet - receive anyway, mark as from an unknown sender
            id = msg.sender,
            name = content.name ?: Strings.get(R.string.unknown_short, msg.sender.take(6)),
            identityKey = key,
            fromUnknown = true,
        )
        // If someone wrote to us first, we didn't know their name - catch up now
        if (!content.name.isNullOrEmpty() && c.fromUnknown &&
            c.name in setOf(Strings.get(R.string.unknown_short, c.id.take(6)), Strings.get(R.string.contact_short, c.id.take(6)))) {
            c.name = content.name
        }

        val now = System.currentTimeMillis()

        // Group traffic: save the sender first, then handle it per group.
        if (content.g != null) {
            // The sender row must exist before group handling, because group checks and
            // absorbMembers look contacts up in the database.
            db.save(c)
            handleGroupContent(content, c, now)
            return
        }

        when (content.kind) {
            "delete", "reaction", "edit" -> {
                val original = content.ref?.let { db.message(it) }
                // The signal is applied only to a 1:1 message in this sender's own conversation.
                // In a 1:1 chat, any message that is not ours was written by this contact, which
                // is why byOwner is !isMine.
                if (original != null && original.groupId == null && original.contactId == c.id) {
                    applySignal(content, original, byOwner = !original.isMine, sender = c.id)
                }
            }
            "file", "image", "audio" -> {
                val att = content.att
                if (att != null && db.message(content.id) == null) {
                    val m = incomingBlob(content, att, contactId = c.id, groupId = null, senderId = null, now = now)
                    db.save(m)
                    c.unread++; c.lastActivity = now
                    clearTyping("c:${c.id}", c.id)
                    if (!c.isMuted(now)) onIncoming?.invoke(c)
                    // The receipt for an attachment is sent only after the download attempt,
                    // whether or not the download succeeded.
                    scope.launch { download(m, att); sendReceipt(content.id, c) }
                }
            }
            "text" -> {
                // Dedup on the message id: a failed delivery is retried with the SAME id.
                if (db.message(content.id) == null) {
                    val m = Message(
                        id = content.id, contactId = c.id, text = content.text ?: "",
                        isMine = false, sentAt = (content.ts * 1000).toLong(),
                        status = Message.DELIVERED, replyTo = content.r,
                    )
                    // Expiry counts from arrival, not from the sender's ts. For example, expire =
                    // 30 gives now + 30 000 ms.
                    content.expire?.let { if (it > 0) m.expiresAt = it * 1000L + now }
                    db.save(m)
                    c.unread++; c.lastActivity = now
                    clearTyping("c:${c.id}", c.id)
                    // A text message gets its delivery receipt at once. Note to Self is skipped
                    // inside sendReceipt.
                    sendReceipt(content.id, c)
                    if (!c.isMuted(now)) onIncoming?.invoke(c)
                }
            }
            "timer" -> {
                // A missing expire from the contact turns the timer off.
                c.disappearAfter = content.expire ?: 0
                db.save(Message(
                    id = UUID.randomUUID().toString(), contactId = c.id,
                    text = if (c.disappearAfter > 0) Strings.get(R.string.note_timer_set, c.name, Durations.label(c.disappearAfter)) else Strings.get(R.string.note_timer_off, c.name),
                    isMine = false, sentAt = now, status = Message.DELIVERED,
                ))
            }
        }
        // Saved for every 1:1 kind, including kinds not matched above. An unknown sender therefore
        // becomes a contact row, and unread counts and key-change flags are persisted.
        db.save(c)
    }

    private fun handleReceipt(content: MessageContent, c: Contact) {
        val r = content.ref
        val original = r?.let { db.message(it) } ?: return
        // Only receipts for our own 1:1 messages to this same contact count.
        if (original.groupId != null || original.contactId != c.id || !original.isMine) return
        // Status 4 is never overwritten by a plain delivery receipt. Without our own read receipts
        // a read receipt only marks "delivered".
        if (content.op == "read") {
            // Without read receipts on our side the status shows "delivered", not "read"
            if (readReceipts) db.markMineRead(c.id, original.sentAt)
            else if (original.status != Message.READ) { original.status = Message.DELIVERED; db.save(original) }
        } else if (original.status != Message.READ) {
            original.status = Message.DELIVERED; db.save(original) // delivered
        }
    }

    private var expiryJob: Job? = null

    /** Sends a read receipt for the latest incoming message after a short dwell. 1:1 only. */
    fun chatVisible(c: Contact) {
        // Receipts are sent only when the app is in the foreground and read receipts are on.
        if (!readReceipts || isSelf(c) || !isForeground()) return
        val latest = db.lastIncoming(c.id) ?: return
        if (lastReadSent[c.id] == latest.id) return
        // Only after a dwell
        synchronized(readJobs) {
            // At most one pending receipt job exists per contact. Further calls during the 2 s
            // dwell do nothing.
            if (readJobs[c.id]?.isActive == true) return
            readJobs[c.id] = scope.launch {
                delay(READ_DEBOUNCE_MS)
                val still = db.lastIncoming(c.id) ?: return@launch
                // Checked again after the dwell: the latest incoming message may have changed, or
                // receipts may have been turned off meanwhile.
                if (lastReadSent[c.id] == still.id || !readReceipts) return@launch
                try {
                    deliver(MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "receipt", ref = still.id, op = "read"), c)
                    // Recorded only on success, so a failed receipt is tried again on the next
                    // call.
                    lastReadSent[c.id] = still.id
                } catch (e: Exception) { lastError.value = e.message }
            }
        }
    }

    private val lastReadSent = ConcurrentHashMap<String, String>() // contact -> id of the last read receipt we sent
    private val readJobs = HashMap<String, Job>()

    fun setPinned(c: Contact, on: Boolean) {
        c.pinned = on
        db.save(c)
    }

    fun setPinned(g: Group, on: Boolean) {
        g.pinned = on
        db.save(g)
    }

    fun mute(c: Contact, forMs: Long) {
        c.mutedUntil = muteUntil(forMs)
        db.save(c)
    }

    fun mute(g: Group, forMs: Long) {
        g.mutedUntil = muteUntil(forMs)
        db.save(g)
    }

    /** 0 unmutes, Long.MAX_VALUE mutes forever, anything else mutes for that long. */
    private fun muteUntil(forMs: Long): Long = when (forMs) {
        // Long.MAX_VALUE is kept as is so adding it to the current time cannot overflow. Any other
        // value, e.g. 3 600 000, mutes for one hour from now.
        0L -> 0L
        Long.MAX_VALUE -> Long.MAX_VALUE
        else -> System.currentTimeMillis() + forMs
    }

    fun markRead(c: Contact) {
        if (c.unread != 0) { c.unread = 0; db.save(c) }
    }

    /** Clears the unread count of the chat [m] belongs to: its group, else its contact. */
    fun markRead(m: Message) {
        if (m.groupId != null) db.group(m.groupId)?.let { markRead(it) }
        else m.contactId?.let { db.contact(it) }?.let { markRead(it) }
    }

    /** A message to quote into the open chat's draft; the chat screen takes it. */
    val quoting = MutableStateFlow<Message?>(null)

    fun quote(m: Message) { quoting.value = m }

    /** Get rid of expired messages - both other people's and our own. */
    fun purgeExpired() {
        val expired = db.expired(System.currentTimeMillis())
        if (expired.isEmpty()) return
        expired.forEach {
            removeMedia(it)
            db.deleteMessage(it.id)
        }
    }

    // ---- attachments on disk ----

    private fun saveMedia(data: ByteArray, ext: String = "jpg"): String {
        val name = "${UUID.randomUUID()}.$ext"
        File(mediaDir, name).writeBytes(data)
        return name
    }

    private fun removeMedia(m: Message) {
        m.attachmentFile?.let { File(mediaDir, it).delete() }
    }

    private fun prepareImage(bitmap: Bitmap): Triple<ByteArray, Int, Int> {
        // A 4000×3000 image gives scale 0.4 and becomes 1600×1200. An 800×600 image gives scale 1
        // and is sent without rescaling, but still re-encoded as JPEG at quality 80.
        val scale = minOf(1f, Config.MAX_IMAGE_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val w = (bitmap.width * scale).toInt(); val h = (bitmap.height * scale).toInt()
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, w, h, true) else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Triple(out.toByteArray(), w, h)
    }

    // ---- typing ----

    /** Chat key -> (sender -> time until which their typing is shown). */
    val typing = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())

    private val typingOut = HashMap<String, TypingOut>()

    private class TypingOut(var lastStart: Long = 0L, var active: Boolean = false, var stopJob: Job? = null)

    /**
     * Chat keys are "g:<group id>" or "c:<contact id>", the same form used in typing.
     */
    private fun key(c: Contact?, g: Group?): String =
        if (g != null) "g:${g.id}" else "c:${c!!.id}"

    /** Who is typing in the chat [key] right now. */
    fun typingIn(key: String, now: Long = System.currentTimeMillis()): List<String> =
        (typing.value[key] ?: emptyMap()).filterValues { it > now }.keys.toList()

    /** Called as the user edits the draft; sends start/stop as needed. */
    fun composing(c: Contact?, g: Group?, text: String) {
        val t = Target(c, g)
        if (!typingIndicators || t.local) return
        val k = key(c, g)
        // The state for each chat is kept across calls. The map is locked only for lookup and
        // creation.
        val out = synchronized(typingOut) { typingOut.getOrPut(k) { TypingOut() } }
        if (text.isBlank()) {
            // "stop" is sent on an empty draft even when the other side is not live, so a started
            // indicator never stays on.
            if (out.active) t.sendTyping("stop")
            out.active = false
            out.stopJob?.cancel()
            return
        }
        val now = System.currentTimeMillis()
        // Nothing is sent unless the other side wrote within the last 2 minutes.
        if (!isLive(c, g, now)) return
        // While typing goes on, "start" is sent at 0 s and again at most once per 5 s. Five
        // seconds without a keystroke sends "stop".
        if (!out.active || now - out.lastStart >= TYPING_RESEND_MS) {
            out.lastStart = now
            out.active = true
            t.sendTyping("start")
        }
        out.stopJob?.cancel()
        // Each keystroke restarts the idle timer, so "stop" follows 5 s after the last change.
        out.stopJob = scope.launch {
            delay(TYPING_IDLE_MS)
            if (out.active) {
                out.active = false
                t.sendTyping("stop")
            }
        }
    }

    /** Stop our typing indicator in this chat, e.g. once the message is sent. */
    private fun typingDone(t: Target) {
        if (t.local) return
        // If nothing was ever sent in this chat there is no state, and no "stop" is needed.
        val out = synchronized(typingOut) { typingOut[key(t.c, t.g)] } ?: return
        out.stopJob?.cancel()
        if (out.active) {
            out.active = false
            t.sendTyping("stop")
        }
    }

    /** Typing is only sent while the other side wrote recently. */
    private fun isLive(c: Contact?, g: Group?, now: Long): Boolean {
        // Only the other side's latest incoming message counts here, not our own messages.
        val last = if (g != null) db.lastIncomingForGroup(g.id) else db.lastIncoming(c!!.id)
        return last != null && now - last.sentAt < TYPING_LIVE_MS
    }

    /** Send a typing start/stop signal to this target. */
    private fun Target.sendTyping(op: String) = scope.launch {
        fire(content(UUID.randomUUID().toString(), System.currentTimeMillis(), "typing").copy(op = op))
    }

    private fun receiveTyping(content: MessageContent, k: String, sender: String) {
        if (!typingIndicators) return
        val now = System.currentTimeMillis()
        // Expired entries are dropped whenever a signal arrives for this chat.
        val live = (typing.value[k] ?: emptyMap()).filterValues { it > now }.toMutableMap()
        // A "start" is shown for 7 s. The sender repeats it every 5 s, leaving a 2 s margin before
        // the indicator lapses.
        if (content.op == "start") live[sender] = now + TYPING_SHOW_MS else live.remove(sender)
        typing.value = typing.value + (k to live)
    }

    private fun clearTyping(k: String, sender: String) {
        val current = typing.value[k] ?: return
        if (current.containsKey(sender)) {
            typing.value = typing.value + (k to (current - sender))
        }
    }

    companion object {
        /** Delay before a read receipt is sent for a visible chat. */
        const val READ_DEBOUNCE_MS = 2000L
        /** With no keystrokes for this long, "stop" is sent. */
        const val TYPING_IDLE_MS = 5_000L
        /** Typing is only sent if the other side's last message is younger than this. */
        const val TYPING_LIVE_MS = 120_000L
        /** "start" is re-sent at most this often while typing goes on. */
        const val TYPING_RESEND_MS = 5_000L
        /** How long an incoming "start" is shown. */
        const val TYPING_SHOW_MS = 7_000L

        /** Kinds delivered as non-urgent. */
        val NON_URGENT = setOf("receipt", "typing", "reaction", "edit", "delete")
    }
}
