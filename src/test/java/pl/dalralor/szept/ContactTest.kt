/*
 * Drives the contact flows through MainActivity under Robolectric against a local relay, then
 * checks ContactLink parsing and the engine's addContact rules directly. Every engine a test makes
 * goes through user(), which records it, so tearDown can stop each one before shutting the relay.
 * The engine made with own = true is the one whose data the launched screens show and change, and
 * the tests assert on its database after clicks. Code that indexes engines depends on the order in
 * which they were created.
 */
package pl.dalralor.szept

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.signal.libsignal.protocol.IdentityKeyPair
import pl.dalralor.szept.relay.Relay

/** J3 adding contacts and J8/J7 the contact card, clicked through MainActivity, then the rules they rest on. */
@RunWith(AndroidJUnit4::class)
class ContactTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val relay = Relay().start()
    /**
     * Engines in creation order; one test reads engines[1] as Bob because he is the second engine
     * it makes.
     */
    private val engines = ArrayList<Engine>()

    @After fun tearDown() { engines.forEach { it.stop() }; relay.shutdown() }

    private fun user(name: String, own: Boolean = false) = user(relay, name, own).also { engines += it }
    /**
     * A fresh public identity key for each call, serialized to bytes, so no engine holds its
     * private half.
     */
    private fun key() = IdentityKeyPair.generate().publicKey.serialize()
    /**
     * A link to an account that no engine owns: a random UUID as the id, a fresh key, and an
     * optional name.
     */
    private fun link(name: String?) = ContactLink(UUID.randomUUID().toString(), key(), name)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Scrolls the node into view first, for buttons that sit below the fold on the add-contact and
     * contact-card screens.
     */
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun icon(id: Int) = rule.onNodeWithContentDescription(str(id)).performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    /**
     * An explicit VIEW intent aimed at MainActivity with the link as its data, the way an outside
     * app opens a link.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)

    @Test
    fun addByOutsideLinkPastedLinkAndScannedCode() {
        val ann = user("Ann", own = true)
        val bob = user("Bob")
        val (dave, erin, carol) = listOf(link("Dave"), link("Erin"), link("Carol"))
        // Opened from outside: the link starts the app, then reaches it again while it runs.
        val scenario = ActivityScenario.launch<MainActivity>(view(dave.getUrl()))
        click(str(R.string.add))
        shown("Dave")
        // callActivityOnNewIntent delivers the second link to the activity that is already
        // running, which is the path a link takes while the app is open.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view(erin.getUrl())) }
        click(str(R.string.add))
        shown("Erin")
        // Both confirmed dialogs stored a contact under the link's id with the link's name.
        assertEquals(listOf("Dave", "Erin"), listOf(dave, erin).map { ann.db.contact(it.accountId)!!.name })
        icon(R.string.chat_back)

        icon(R.string.new_chat)
        click(str(R.string.add_contact))
        shown(ann.myLink!!.getUrl())
        rule.onNodeWithContentDescription(str(R.string.my_qr)).assertExists()
        val field = rule.onNode(hasSetTextAction())
        // This URL has an id but no key, so parsing fails and invalid_link appears on the screen
        // before any dialog opens.
        field.performTextReplacement("szept://add?i=x")
        scrollClick(str(R.string.connect))
        shown(str(R.string.invalid_link))
        // Dave's id with another key is refused in the dialog.
        field.performTextReplacement(ContactLink(dave.accountId, erin.identityKey, "Dave").getUrl())
        scrollClick(str(R.string.connect))
        click(str(R.string.add))
        shown(str(R.string.key_mismatch))
        // After the refusal, the key pinned for Dave is still the one from his own link.
        assertArrayEquals(dave.identityKey, ann.db.contact(dave.accountId)!!.identityKey)
        click(str(android.R.string.cancel))
        field.performTextReplacement(bob.myLink!!.getUrl())
        scrollClick(str(R.string.connect))
        click(str(R.string.add))
        shown("Bob")
        rule.onNode(hasSetTextAction()).performTextInput("hi bob")
        icon(R.string.send)
        // The contact added from Bob's link works end to end: the message travels through the
        // relay into Bob's database.
        waitFor("at Bob") { bob.db.messages(ann.accountId!!).any { it.text == "hi bob" } }
        icon(R.string.chat_back)

        // The scanner is answered through the activity-result registry.
        icon(R.string.new_chat)
        click(str(R.string.add_contact))
        scrollClick(str(R.string.scan_qr))
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // The scan button starts the barcode scanner's CaptureActivity for a result; the test
            // answers it with Carol's URL in the Intents.Scan.RESULT extra.
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component!!.className)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, carol.getUrl()))
        }
        click(str(R.string.add))
        shown("Carol")
        assertArrayEquals(carol.identityKey, ann.db.contact(carol.accountId)!!.identityKey)
    }

    @Test
    fun contactCardRenamesVerifiesAcceptsANewKeySetsTheTimerClearsNotesAndDeletes() {
        val ann = user("Ann", own = true)
        val bob = user("Bob")
        val annId = ann.accountId!!
        val bobId = bob.accountId!!
        // Ann knew Bob by an earlier key; Bob now writes with his current one.
        ann.addContact(ContactLink(bobId, key(), "Bob"), null)
        val annAtBob = bob.add(ann)
        ActivityScenario.launch(MainActivity::class.java)
        // The first click opens the chat from the list; the second, on the name inside the chat,
        // opens the contact card.
        click("Bob")
        click("Bob")
        // The card has exactly one toggleable node, the verified switch. The toggle and the rename
        // are checked in the database straight away, with no save step.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Bobby")
        assertTrue(ann.db.contact(bobId)!!.verified)
        assertEquals("Bobby", ann.db.contact(bobId)!!.name)

        runBlocking { bob.sendText("new phone", annAtBob) }
        // Bob now writes under a key that differs from the one Ann pinned, so the contact is
        // flagged as changed and the assertions below show that verified was cleared.
        waitFor("key change flagged") { ann.db.contact(bobId)!!.identityChanged }
        waitFor("the engine's text shown") { ShadowToast.getTextOfLatestToast() == str(R.string.key_changed_accept) }
        assertFalse(ann.db.contact(bobId)!!.verified)
        scrollClick(str(R.string.accept_new_identity))
        assertFalse(ann.db.contact(bobId)!!.identityChanged)
        // The same digits as on Bob's card.
        shown(bob.proto.safetyNumber(annId, ann.proto.identityKey.serialize()))

        // The next send builds a fresh session from one of Bob's bundles on the relay.
        icon(R.string.card_back)
        rule.onNode(hasSetTextAction()).performTextInput("fresh")
        icon(R.string.send)
        waitFor("at Bob") { bob.db.messages(annId).any { it.text == "fresh" } }
        // Checks how many of Bob's one-time prekeys the relay still holds after the fresh session
        // was built.
        assertEquals(39, relay.keyCounts(bobId).prekeys)

        click("Bobby")
        // Picking the five-minute timer on the card sets it on both contacts and posts the timer
        // note in both chats.
        scrollClick(str(R.string.dur_5m))
        val note = str(R.string.note_timer_set, "Ann", str(R.string.dur_5m))
        waitFor("timer on both sides") {
            // 300 is the five-minute choice in seconds: 5 × 60.
            bob.db.contact(annId)!!.disappearAfter == 300 && bob.db.messages(annId).any { it.text == note } &&
                ann.db.contact(bobId)!!.disappearAfter == 300 && ann.db.messages(bobId).any { it.text == note }
        }
        icon(R.string.card_back)
        // The file gives Ann a media file on disk, which is checked at the end to be removed
        // together with the chat.
        runBlocking { bob.sendFile(byteArrayOf(1, 2, 3), "a.txt", "text/plain", bob.db.contact(annId)!!) }
        waitFor("file") { ann.db.messages(bobId).any { it.attachmentFile != null } }
        val media = File(ann.mediaDir, ann.db.messages(bobId).mapNotNull { it.attachmentFile }.single())
        icon(R.string.chat_back)

        // Note to Self: the card clears only the notes.
        click(str(R.string.note_to_self))
        rule.onNode(hasSetTextAction()).performTextInput("note")
        icon(R.string.send)
        waitFor("note") { ann.db.messages(annId).isNotEmpty() }
        click(str(R.string.note_to_self))
        // The Note to Self card shows no safety number.
        rule.onNodeWithText(str(R.string.safety_number)).assertDoesNotExist()
        scrollClick(str(R.string.clear_notes))
        assertTrue(ann.db.messages(annId).isEmpty())
        // Clearing notes keeps the self contact and leaves the three messages in Bob's chat
        // untouched.
        assertTrue(ann.db.contact(annId) != null && ann.db.messages(bobId).size == 3)
        icon(R.string.card_back)
        icon(R.string.chat_back)

        click("Bobby")
        click("Bobby")
        scrollClick(str(R.string.delete_chat_contact))
        // Back on the list, which has no other chat left.
        shown(str(R.string.empty_title))
        // Deleting the chat removes the contact, every message with Bob, and the attachment file
        // on disk.
        assertNull(ann.db.contact(bobId))
        assertTrue(ann.db.messages(bobId).isEmpty())
        assertFalse(media.exists())
    }

    @Test
    fun aLinkNeedsSchemeHostIdAndAValidKey() {
        // Keeps generating keys until one's base64 contains a '+'. In form-encoded queries '+'
        // stands for a space, so this checks that the parser keeps it literal.
        val k = generateSequence { key() }.first { '+' in it.b64() }
        // A 64-character id; the refused list below shows that one more character fails.
        val id = "a".repeat(64)
        // A raw '+' is kept in the key and the name; the name may be left out.
        val l = ContactLink.parse("szept://add?i=$id&k=${k.b64()}&n=Ann+Bo")!!
        assertEquals(id, l.accountId)
        assertArrayEquals(k, l.identityKey)
        assertEquals("Ann+Bo", l.name)
        // Leading and trailing whitespace are tolerated, and without an n parameter the name is
        // null.
        assertNull(ContactLink.parse(" szept://add?i=$id&k=${k.b64()}\n")!!.name)
        // A name with spaces, an ampersand and a non-ASCII letter survives the round trip through
        // getUrl and parse.
        assertEquals("Zoë & co", ContactLink.parse(ContactLink(id, k, "Zoë & co").getUrl())!!.name)
        // Each one is refused: a wrong scheme, a wrong host, a missing id or key, a key that is
        // not valid, a 65-character id, an empty id, no query, or no URL at all. The URL itself
        // serves as the failure message.
        listOf(
            "https://add?i=x&k=${k.b64()}", "szept://new?i=x&k=${k.b64()}", "szept://add?k=${k.b64()}", "szept://add?i=x",
            "szept://add?i=x&k=AAAA", "szept://add?i=${id}b&k=${k.b64()}", "szept://add?i=&k=${k.b64()}", "szept://add", "not a link",
        ).forEach { assertNull(it, ContactLink.parse(it)) }
    }

    @Test
    fun addContactNamesItAndRefusesAnotherKeyForAKnownId() {
        val ann = user("Ann", own = true)
        val bobId = user("Bob").accountId!!
        // The given name, else the link's, else a short label from the id.
        assertEquals("Given", ann.addContact(link("Link"), "Given").name)
        // A blank given name counts as none, so the link's name is used.
        assertEquals("Link", ann.addContact(link("Link"), " ").name)
        val bare = link(null)
        // With neither name available, the label is contact_short filled with the first six
        // characters of the id.
        assertEquals(str(R.string.contact_short, bare.accountId.take(6)), ann.addContact(bare, null).name)

        // Bob known by another key than his own: his own link is refused and the pinned key stays.
        val other = ann.addContact(ContactLink(bobId, key(), "Bob"), null)
        // engines[1] is Bob, the second engine this test makes. Adding his own link throws a
        // SzeptException whose message is the mismatch text.
        val e = runCatching { ann.addContact(engines[1].myLink!!, null) }.exceptionOrNull()
        assertEquals(str(R.string.key_mismatch), (e as SzeptException).message)
        assertArrayEquals(other.identityKey, ann.db.contact(bobId)!!.identityKey)
        // So is the relay's bundle, which carries his own key: the send fails before any session exists.
        runBlocking { ann.sendText("x", other) }
        // sendText does not throw here: the message is stored as FAILED and the error text is
        // published in lastError.
        assertEquals(Message.FAILED, ann.db.messages(bobId).single().status)
        assertEquals(str(R.string.key_mismatch), ann.lastError.value)
        assertFalse(ann.proto.hasSession(bobId))
    }
}
