/*
 * Drives two registered Engines through one in-memory Relay and checks each side's database and
 * the relay's counters: Ann runs on the app's own Engine, Bob on a second one. Each test acts
 * through Engine calls, then polls with waitFor until the asynchronous result appears, because
 * sends, receipts and socket frames are handled on other threads. The fields register both users
 * while the class is built, so the relay must start first. tearDown stops every Engine, including
 * those put in extra, before the relay shuts down.
 */
package pl.dalralor.szept

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pl.dalralor.szept.relay.Relay

/** J4, J7, J13, J14 through two Engines on the relay stand-in: the app's own one (Ann) and a second install (Bob). */
@RunWith(AndroidJUnit4::class)
class MessagingTest {
    /**
     * Started before the users below, because user() reads relay.url and registers at once.
     */
    private val relay = Relay().start()
    private val ann = user(relay, "Ann", own = true)
    private val bob = user(relay, "Bob")
    /**
     * accountId!! throws if registration left no id, which fails the test before it runs.
     */
    private val annId = ann.accountId!!
    private val bobId = bob.accountId!!
    /**
     * Users made inside a test are added here so that tearDown stops them too.
     */
    private val extra = ArrayList<Engine>()

    /**
     * The Engines are stopped before the relay, which then closes any sockets still open.
     */
    @After fun tearDown() { (extra + ann + bob).forEach { it.stop() }; relay.shutdown() }

    /**
     * Throws if the message row is gone, so use it only while the row must exist.
     */
    private fun status(e: Engine, id: String) = e.db.message(id)!!.status

    @Test
    fun textGoesLiveAndFromTheQueueWithReceiptsAndTyping() {
        val bobAtAnn = ann.add(bob)
        runBlocking { ann.sendText("hi", bobAtAnn) }
        // single() also checks that exactly one message to Bob is stored at this point.
        val sent = ann.db.messages(bobId).single()
        waitFor("delivered") { status(ann, sent.id) == Message.DELIVERED }
        // Bob had no contact for Ann: one is made from the message, named from it.
        val annAtBob = bob.db.contact(annId)!!
        assertTrue(annAtBob.fromUnknown)
        assertEquals("Ann", annAtBob.name)
        assertEquals(1, annAtBob.unread)
        assertEquals("hi", bob.db.message(sent.id)!!.text)

        // Showing the chat at Bob is what moves Ann's copy from DELIVERED to READ. markRead then
        // clears Bob's unread count separately.
        bob.chatVisible(annAtBob)
        waitFor("read") { status(ann, sent.id) == Message.READ }
        bob.markRead(annAtBob)
        assertEquals(0, bob.db.contact(annId)!!.unread)

        // A non-empty draft shows Bob as typing in Ann's chat, keyed by "c:" plus his id. An empty
        // draft clears it.
        bob.composing(annAtBob, null, "h")
        waitFor("typing shown") { ann.typingIn("c:$bobId") == listOf(bobId) }
        bob.composing(annAtBob, null, "")
        waitFor("typing stopped") { ann.typingIn("c:$bobId").isEmpty() }

        // With Bob stopped, his socket is gone, so the relay cannot push the frame and queues it
        // instead.
        bob.stop()
        runBlocking { ann.sendText("later", bobAtAnn) }
        waitFor("queued on the relay") { relay.pendingCount(bobId) == 1 }
        // On start, Bob fetches the queue and acknowledges each message, which removes it from the
        // relay, so both conditions must hold.
        bob.start()
        waitFor("drained and acked") { bob.db.messages(annId).any { it.text == "later" } && relay.pendingCount(bobId) == 0 }
    }

    @Test
    fun noteToSelfNeverReachesTheRelay() {
        // Note to self is a contact under Ann's own id, so its messages are listed under annId.
        val self = ann.ensureNoteToSelf()!!
        // Nothing listens there: any call to the relay would fail the send.
        ann.serverUrl = "http://127.0.0.1:1"
        runBlocking { ann.sendText("note", self) }
        // The status is SENT rather than DELIVERED: there is no relay round trip, so no receipt
        // can raise it.
        assertEquals(Message.SENT, ann.db.messages(annId).single().status)
    }

    @Test
    fun disappearingMessagesArePurgedWithTheirMediaOnBothSides() {
        val bobAtAnn = ann.add(bob)
        bob.add(ann)
        // The timer change travels as a message, so Bob only has it once that message arrives.
        runBlocking { ann.setDisappear(1, bobAtAnn) }
        waitFor("timer at Bob") { bob.db.contact(annId)!!.disappearAfter == 1 }
        runBlocking { ann.sendFile(byteArrayOf(1, 2, 3), "a.txt", "text/plain", bobAtAnn) }
        val mine = ann.db.messages(bobId).single { it.kind == Message.FILE }
        // Waits for Bob's copy to download, so that both sides hold a media file before the purge
        // is checked.
        waitFor("downloaded") { bob.db.message(mine.id)?.attachmentFile != null }
        val files = listOf(File(ann.mediaDir, mine.attachmentFile!!), File(bob.mediaDir, bob.db.message(mine.id)!!.attachmentFile!!))
        assertNotNull(mine.expiresAt)
        assertNotNull(bob.db.message(mine.id)!!.expiresAt)
        assertTrue(files.all { it.exists() })
        // The expiry loop runs on its own schedule, so this wait is longer than the default 15
        // seconds. Both rows and both files must go.
        waitFor("purged by the expiry loop", 30_000) { ann.db.message(mine.id) == null && bob.db.message(mine.id) == null }
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun keysAreUploadedToppedUpAndEachOneTimeKeyHandedOutOnce() {
        // Registration uploads 40 one-time EC prekeys and 40 one-time Kyber prekeys.
        assertEquals(KeyCounts(40, 40), relay.keyCounts(annId))
        // This makes 41 fetches, one more than the stock, so the last one finds the one-time EC
        // keys used up.
        val bundles = (1..41).map { bob.api.bundle(annId) }
        val ec = bundles.mapNotNull { it.prekey?.id }
        // There are 40 distinct ids among 40 non-null ones, so no EC key is handed out twice.
        assertEquals(40, ec.toSet().size)
        assertEquals(40, ec.size)
        assertNull(bundles.last().prekey)
        assertEquals(40, bundles.take(40).map { it.kyber_prekey.id }.toSet().size)
        // Once the one-time Kyber keys run out, the relay returns the last-resort key, so the 41st
        // and 42nd fetches carry the same id.
        assertEquals(bundles[40].kyber_prekey.id, bob.api.bundle(annId).kyber_prekey.id)
        // Restarting Ann is expected to make her Engine upload keys until the relay again holds 40
        // of each.
        ann.stop()
        ann.start()
        waitFor("topped up") { relay.keyCounts(annId) == KeyCounts(40, 40) }
        // A session built from the relay's bundle carries a message.
        runBlocking { bob.sendText("hello", bob.add(ann)) }
        waitFor("received") { ann.db.messages(bobId).any { it.text == "hello" } }
    }

    @Test
    fun aRetriedIdIsStoredOnce() {
        val bobAtAnn = ann.add(bob)
        runBlocking { ann.sendText("hi", bobAtAnn) }
        val sent = ann.db.messages(bobId).single()
        waitFor("delivered") { status(ann, sent.id) == Message.DELIVERED }
        // Resends a message Bob already has, under the same id.
        runBlocking { ann.retry(ann.db.message(sent.id)!!) }
        // A later message from the same sender gives the retried copy time to be handled before
        // the counts are checked.
        runBlocking { ann.sendText("next", bobAtAnn) }
        waitFor("next") { bob.db.messages(annId).any { it.text == "next" } }
        assertEquals(1, bob.db.messages(annId).count { it.id == sent.id })
        // Two unread, for "hi" and "next": the duplicate neither adds a row nor raises the count.
        assertEquals(2, bob.db.contact(annId)!!.unread)
    }

    @Test
    fun receiptsCountOnlyForOurOwnOneToOneMessages() {
        // Carol is registered like the others and added to extra so that tearDown stops her.
        val carol = user(relay, "Carol").also { extra += it }
        val bobAtAnn = ann.add(bob)
        runBlocking { ann.sendText("to carol", ann.add(carol)) }
        val toCarol = ann.db.messages(carol.accountId!!).single()
        waitFor("delivered to Carol") { status(ann, toCarol.id) == Message.DELIVERED }
        runBlocking { bob.sendText("from bob", bob.add(ann)) }
        waitFor("from Bob") { ann.db.messages(bobId).isNotEmpty() }
        val fromBob = ann.db.messages(bobId).single()
        runBlocking { ann.sendText("to bob", bobAtAnn) }
        // Filtered by isMine because Bob's message shares this chat.
        val toBob = ann.db.messages(bobId).single { it.isMine }
        waitFor("delivered to Bob") { status(ann, toBob.id) == Message.DELIVERED }

        // Builds a read receipt in the app's message format: a fresh id, the time in seconds with
        // a fraction, and ref naming the message being read.
        fun read(ref: String) = MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, "receipt", ref = ref, op = "read")
        // Bob's read receipts for Carol's message and for his own message change nothing.
        bob.sendRaw(ann, read(toCarol.id))
        bob.sendRaw(ann, read(fromBob.id))
        // With read receipts off on Ann's side, a read receipt only marks "delivered".
        ann.readReceipts = false
        bob.sendRaw(ann, read(toBob.id))
        // Sent after the raw receipts through the same relay. Once it shows at Ann, the receipts
        // before it are taken as handled.
        runBlocking { bob.sendText("sync", bob.db.contact(annId)!!) }
        waitFor("sync") { ann.db.messages(bobId).any { it.text == "sync" } }
        assertEquals(Message.DELIVERED, status(ann, toCarol.id))
        // Bob's own message at Ann keeps DELIVERED, because a receipt for it is not counted.
        assertEquals(Message.DELIVERED, status(ann, fromBob.id))
        assertEquals(Message.DELIVERED, status(ann, toBob.id))
        ann.readReceipts = true
        // The same receipt, sent again with the setting back on, now marks the message READ.
        bob.sendRaw(ann, read(toBob.id))
        waitFor("read") { status(ann, toBob.id) == Message.READ }
    }

    @Test
    fun onlyTheAuthorMayEditOrDeleteAMessage() {
        val carol = user(relay, "Carol").also { extra += it }
        val dave = user(relay, "Dave").also { extra += it }
        ann.add(bob); ann.add(carol); bob.add(ann)
        // Ann, Bob and Carol form the group. Dave is not a contact of Ann and not a member.
        val g = runBlocking { ann.createGroup("G", listOf(ann.db.contact(bobId)!!, ann.db.contact(carol.accountId!!)!!)) }
        waitFor("group at Bob and Carol") { bob.db.group(g.id) != null && carol.db.group(g.id) != null }
        runBlocking { bob.sendText("bob in group", bob.db.group(g.id)!!) }
        runBlocking { bob.sendText("bob to ann", bob.db.contact(annId)!!) }
        waitFor("both at Ann") { ann.db.messagesForGroup(g.id).any { it.text == "bob in group" } && ann.db.messages(bobId).isNotEmpty() }
        val inGroup = ann.db.messagesForGroup(g.id).single { it.text == "bob in group" }
        val direct = ann.db.messages(bobId).single()

        // Builds an edit or delete for ref with replacement text. gid ties it to the group; null
        // ties it to the one-to-one chat.
        fun signal(kind: String, ref: String, gid: String?) = MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, kind, text = "changed", ref = ref, g = gid)
        // A member who is not the author, and a sender who is no contact, are ignored.
        carol.sendRaw(ann, signal("edit", inGroup.id, g.id))
        carol.sendRaw(ann, signal("delete", inGroup.id, g.id))
        dave.sendRaw(ann, signal("edit", direct.id, null))
        dave.sendRaw(ann, signal("delete", direct.id, null))
        dave.sendRaw(ann, signal("delete", inGroup.id, g.id))
        runBlocking { carol.sendText("sync", carol.db.group(g.id)!!) }
        // Dave's raw messages make a contact for him at Ann, so that contact's presence shows they
        // were processed before the checks below.
        waitFor("sync") { ann.db.messagesForGroup(g.id).any { it.text == "sync" } && ann.db.contact(dave.accountId!!) != null }
        assertEquals("bob in group", ann.db.message(inGroup.id)!!.text)
        assertFalse(ann.db.message(inGroup.id)!!.deleted)
        assertEquals("bob to ann", ann.db.message(direct.id)!!.text)
        assertFalse(ann.db.message(direct.id)!!.deleted)
        // The author may.
        runBlocking { bob.edit(bob.db.message(inGroup.id)!!, "edited") }
        waitFor("edited") { ann.db.message(inGroup.id)!!.text == "edited" }
        runBlocking { bob.deleteForAll(bob.db.message(direct.id)!!) }
        waitFor("deleted") { ann.db.message(direct.id)!!.deleted }
    }
}
