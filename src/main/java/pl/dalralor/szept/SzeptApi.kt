/*
 * Blocking HTTP client for the server's v1 account, key, message and attachment endpoints, plus a
 * websocket opener. Each public call builds a Request through req, runs it synchronously through
 * send, and most decode the response body as JSON with json. baseUrl and token are volatile and
 * read when each request is built, so changing them affects only later calls. A token must be set
 * before any authenticated call. Non-2xx responses become SzeptException carrying the status code
 * and at most 120 characters of the body.
 */
package pl.dalralor.szept

import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Cienki klient REST. Dane binarne w JSON jako Base64.
 */
class SzeptApi(baseUrl: String, token: String?) {

    @Volatile var baseUrl: String = baseUrl
    @Volatile var token: String? = token

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()
    private val BIN = "application/octet-stream".toMediaType()

    /**
     * An authenticated request without a token fails here, before any network call. Body choice: a
     * JSON string wins over bytes, GET gets no body, and any other method with neither gets an
     * empty body with no content type, because OkHttp requires a body for POST and PUT.
     */
    private fun req(method: String, path: String, body: String? = null, bytes: ByteArray? = null, auth: Boolean): Request {
        // Trimming trailing slashes keeps a base URL ending in '/' from producing a double slash
        // before path.
        val b = Request.Builder().url("${baseUrl.trimEnd('/')}/$path")
        if (auth) b.header("Authorization", "Bearer ${token ?: throw SzeptException(Strings.get(R.string.not_registered))}")
        val rb = when {
            body != null -> body.toRequestBody(JSON)
            bytes != null -> bytes.toRequestBody(BIN)
            method == "GET" -> null
            else -> ByteArray(0).toRequestBody(null)
        }
        return b.method(method, rb).build()
    }

    /**
     * execute blocks the calling thread until the response arrives, and use closes the response
     * afterwards. A missing body is read as empty.
     */
    private fun send(r: Request): ByteArray = client.newCall(r).execute().use { resp ->
        val data = resp.body?.bytes() ?: ByteArray(0)
        if (!resp.isSuccessful) {
            throw SzeptException(Strings.get(R.string.server_error, resp.code, String(data).take(120)))
        }
        data
    }

    /**
     * The reified T lets each caller choose the decoded response type. Unlike req, auth defaults
     * to true here.
     */
    private inline fun <reified T> call(method: String, path: String, body: String? = null, auth: Boolean = true): T =
        json.decodeFromString<T>(String(send(req(method, path, body, auth = auth))))

    fun health(): Boolean =
        json.decodeFromString<Health>(String(send(req("GET", "health", auth = false)))).ok

    fun register(p: RegistrationPayload): Registered =
        call("POST", "v1/accounts", json.encodeToString(p), auth = false)

    fun uploadKeys(p: KeyUploadPayload): KeyCounts =
        call("PUT", "v1/keys", json.encodeToString(p))

    fun bundle(accountId: String): BundleJSON =
        call("GET", "v1/keys/$accountId", auth = false)

    /**
     * The request is sent without authorization to the recipient's path, and each sealed array
     * becomes one Base64 item.
     */
    fun deliver(sealed: List<ByteArray>, to: String, urgent: Boolean = true) {
        val body = json.encodeToString(DeliverBody(sealed.map {
            // Pilne: pole pominięte (null); niepilne: jawne `false`.
            DeliverBody.Item(it.b64(), if (urgent) null else false)
        }))
        send(req("PUT", "v1/messages/$to", body, auth = false))
    }

    fun pending(): List<Pending> =
        json.decodeFromString<PendingList>(String(send(req("GET", "v1/messages", auth = true)))).messages

    fun ack(id: Long) { send(req("DELETE", "v1/messages/$id", auth = true)) }

    fun uploadAttachment(data: ByteArray): String =
        json.decodeFromString<Uploaded>(String(send(req("POST", "v1/attachments", bytes = data, auth = true)))).id

    /**
     * Pobiera blob i od razu kasuje go z serwera. Błąd kasowania jest pomijany.
     * With [keep] (a group's blob, which every member fetches) it stays on the server.
     */
    fun downloadAttachment(id: String, keep: Boolean = false): ByteArray {
        val data = send(req("GET", "v1/attachments/$id", auth = false))
        if (!keep) try { send(req("DELETE", "v1/attachments/$id", auth = false)) } catch (e: Exception) { }
        return data
    }

    fun deleteAccount() { send(req("DELETE", "v1/accounts", auth = true)) }

    /**
     * Opens v1/websocket on the server; the leading "http" becomes "ws", so https gives wss.
     */
    @Throws(SzeptException::class)
    fun webSocket(listener: WebSocketListener): WebSocket {
        val scheme = baseUrl.trimEnd('/').replaceFirst("http", "ws")
        // The token check throws before any connection is attempted. newWebSocket returns at once
        // and reports the outcome through listener.
        return client.newWebSocket(
            Request.Builder().url("$scheme/v1/websocket")
                .header("Authorization", "Bearer ${token ?: throw SzeptException(Strings.get(R.string.not_registered))}").build(),
            listener
        )
    }

    /**
     * Liczniki kluczy na serwerze.
     */
    fun keyCounts(): KeyCounts = call("GET", "v1/keys")

}
