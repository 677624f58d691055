// The stand-in for the relay server the app talks to, in memory, for tests and the start command.
//
// Relay is a small in-memory replacement for the relay server that SzeptApi talks to, built on
// OkHttp's MockWebServer and listening on 127.0.0.1. It answers the same REST calls and the one
// WebSocket: it registers accounts (a random account id and bearer token each), keeps every
// account's identity key, signed prekey, last-resort Kyber key and one-time EC and Kyber prekeys,
// hands out prekey bundles (each one-time key once, then only the last-resort Kyber key), counts
// and tops up one-time keys, passes sealed messages on (as a binary WebSocket frame when the
// recipient is connected, else queued until it fetches and acknowledges them), stores attachment
// blobs until they are fetched and deleted, and deletes accounts. Nothing is written to disk: all
// state is gone when it stops. Tests start it with `Relay().start()` and point the app's server
// address at `relay.url`; by hand it runs with the port as its only argument (main class
// `pl.dalralor.szept.relay.RelayKt`, on the test class path).
package pl.dalralor.szept.relay

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.encodeToString
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.toByteString
import pl.dalralor.szept.BundleJSON
import pl.dalralor.szept.DeliverBody
import pl.dalralor.szept.KeyCounts
import pl.dalralor.szept.KeyUploadPayload
import pl.dalralor.szept.Pending
import pl.dalralor.szept.PendingList
import pl.dalralor.szept.Registered
import pl.dalralor.szept.RegistrationPayload
import pl.dalralor.szept.Uploaded
import pl.dalralor.szept.json

class Relay {

    /** One registered account: what it uploaded, the one-time keys left, what waits for it and its socket. */
    private class Account(val id: String, val token: String, val reg: RegistrationPayload) {
        val prekeys = ArrayDeque(reg.prekeys)
        val kyber = ArrayDeque(reg.kyber_prekeys)
        val pending = ArrayList<Pending>()
        var socket: WebSocket? = null
    }

    // The dispatcher runs on one thread per connection, the socket listeners on theirs: all state
    // is read and written under this one lock.
    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val byToken = HashMap<String, Account>()
    private val attachments = HashMap<String, ByteArray>()
    private var nextPendingId = 1L
    private val random = SecureRandom()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { answer(request) }
        }
    }

    /** The base URL to give the app, e.g. "http://127.0.0.1:8080". */
    val url: String get() = "http://127.0.0.1:${server.port}"

    /** Starts listening on 127.0.0.1 at [port] (0: any free port). */
    fun start(port: Int = 0): Relay = apply {
        // MockWebServer logs every request at INFO; only its warnings are kept.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Closes the open sockets and stops listening; all state is dropped with the object. */
    fun shutdown() {
        synchronized(lock) { accounts.values.forEach { it.socket?.close(1001, null); it.socket = null } }
        server.shutdown()
    }

    /** How many messages wait for [account] in its queue (0 for an unknown account). */
    fun pendingCount(account: String): Int = synchronized(lock) { accounts[account]?.pending?.size ?: 0 }

    /** The unused one-time keys of [account] (0 and 0 for an unknown account). */
    fun keyCounts(account: String): KeyCounts = synchronized(lock) {
        accounts[account]?.let { counts(it) } ?: KeyCounts(0, 0)
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val seg = r.path.orEmpty().substringBefore('?').trim('/').split('/')
        // Ids are the third segment: "v1/keys/{account}" is routed as "v1/keys/*".
        val route = r.method + " " + if (seg.size == 3) "${seg[0]}/${seg[1]}/*" else seg.joinToString("/")
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { byToken[it] }
        fun authed(block: (Account) -> MockResponse) = if (me == null) fail(401, "unauthorized") else block(me)
        return try {
            when (route) {
                "GET health" -> ok("""{"ok":true}""")
                "POST v1/accounts" -> register(json.decodeFromString(r.body.readUtf8()))
                "DELETE v1/accounts" -> authed { remove(it) }
                "PUT v1/keys" -> authed { a ->
                    val p = json.decodeFromString<KeyUploadPayload>(r.body.readUtf8())
                    a.prekeys.addAll(p.prekeys)
                    a.kyber.addAll(p.pq_prekeys)
                    ok(json.encodeToString(counts(a)))
                }
                "GET v1/keys" -> authed { ok(json.encodeToString(counts(it))) }
                "GET v1/keys/*" -> bundle(seg[2])
                "PUT v1/messages/*" -> deliver(seg[2], json.decodeFromString(r.body.readUtf8()))
                "GET v1/messages" -> authed { ok(json.encodeToString(PendingList(it.pending.toList()))) }
                "DELETE v1/messages/*" -> authed { a ->
                    val id = seg[2].toLongOrNull()
                    if (a.pending.removeAll { it.id == id }) ok("{}") else fail(404, "no such message")
                }
                "POST v1/attachments" -> authed {
                    val id = UUID.randomUUID().toString()
                    attachments[id] = r.body.readByteArray()
                    ok(json.encodeToString(Uploaded(id)))
                }
                "GET v1/attachments/*" -> attachments[seg[2]]?.let {
                    MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it))
                } ?: fail(404, "no such attachment")
                "DELETE v1/attachments/*" ->
                    if (attachments.remove(seg[2]) != null) ok("{}") else fail(404, "no such attachment")
                "GET v1/websocket" -> authed { MockResponse().withWebSocketUpgrade(Socket(it.id)) }
                else -> fail(404, "not found")
            }
        } catch (e: IllegalArgumentException) {
            // Malformed JSON (SerializationException) or Base64.
            fail(400, e.message ?: "bad request")
        }
    }

    private fun register(p: RegistrationPayload): MockResponse {
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val a = Account(UUID.randomUUID().toString(), token, p)
        accounts[a.id] = a
        byToken[a.token] = a
        return ok(json.encodeToString(Registered(a.id, a.token)))
    }

    private fun remove(a: Account): MockResponse {
        accounts.remove(a.id)
        byToken.remove(a.token)
        a.socket?.close(1000, null)
        a.socket = null
        return ok("{}")
    }

    private fun counts(a: Account) = KeyCounts(prekeys = a.prekeys.size, kyber_prekeys = a.kyber.size)

    /** Each one-time key leaves the store with the bundle it is handed out in. */
    private fun bundle(account: String): MockResponse {
        val a = accounts[account] ?: return fail(404, "no such account")
        val b = BundleJSON(
            account_id = a.id,
            device_id = 1,
            identity_key = a.reg.identity_key,
            registration_id = a.reg.registration_id,
            signed_prekey = a.reg.signed_prekey,
            prekey = a.prekeys.removeFirstOrNull(),
            kyber_prekey = a.kyber.removeFirstOrNull() ?: a.reg.kyber_last_resort,
        )
        return ok(json.encodeToString(b))
    }

    /** A connected recipient gets each message as a binary frame at once; otherwise it is queued. */
    private fun deliver(to: String, body: DeliverBody): MockResponse {
        val a = accounts[to] ?: return fail(404, "no such account")
        // All items are decoded first, so a malformed one rejects the whole call.
        val frames = body.messages.map { it.content to Base64.getDecoder().decode(it.content).toByteString() }
        for ((content, frame) in frames) {
            if (a.socket?.send(frame) != true) {
                a.pending += Pending(nextPendingId++, content, System.currentTimeMillis() / 1000.0)
            }
        }
        return ok("{}")
    }

    /** The server side of one account's WebSocket; only the newest socket of an account gets frames. */
    private inner class Socket(val account: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val a = accounts[account]
                if (a == null) {
                    webSocket.close(1008, "no such account")
                    return
                }
                a.socket = webSocket
                // What was queued after the app's last fetch (it fetches just before connecting)
                // goes out over the socket, so nothing waits until the next reconnect.
                a.pending.removeAll { webSocket.send(Base64.getDecoder().decode(it.content).toByteString()) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { forget(webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { forget(webSocket) }

        private fun forget(webSocket: WebSocket) {
            synchronized(lock) { accounts[account]?.takeIf { it.socket === webSocket }?.socket = null }
        }
    }

    private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun fail(code: Int, why: String) = MockResponse().setResponseCode(code).setBody(why)
}

/** Starts the relay on the port given as the first argument (none: any free port) and blocks. */
fun main(args: Array<String>) {
    val relay = Relay().start(args.firstOrNull()?.toInt() ?: 0)
    println("Relay listening on ${relay.url}")
    CountDownLatch(1).await()
}
