package pl.dalralor.szept

import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import pl.dalralor.szept.relay.Relay

/** Shared pieces of the tests: users on the relay stand-in, raw envelopes, waiting for async work. */
val app: SzeptApp get() = SzeptApp.instance

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * A user registered on [relay]: the app's own Engine for [own], else a second Engine with its own
 * keysDir, prefsName and dbName, as two installs would have.
 */
fun user(relay: Relay, name: String, own: Boolean = false): Engine {
    val e = if (own) app.engine else Engine(app, File(app.noBackupFilesDir, "keys-$name"), prefsName = "prefs-$name", dbName = "$name.db")
    e.serverUrl = relay.url
    e.displayName = name
    runBlocking { e.register() }
    waitFor("$name online") { e.connection.value == Connection.ONLINE }
    return e
}

/** [a] adds [b] from b's link; the contact row a keeps for b. */
fun Engine.add(b: Engine): Contact = addContact(b.myLink!!, null)

/** Sends [content] from this user to [to] as the app would seal it, so tests can play a peer that breaks the rules. */
fun Engine.sendRaw(to: Engine, content: MessageContent) {
    val id = to.accountId!!
    val key = to.proto.identityKey.serialize()
    if (!proto.hasSession(id)) proto.processBundle(api.bundle(id), key)
    api.deliver(listOf(proto.seal(json.encodeToString(MessageContent.serializer(), content).toByteArray(), id, key)), id)
}

/** Polls [cond], running the main looper between tries, until it holds or [timeoutMs] passes. */
fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
