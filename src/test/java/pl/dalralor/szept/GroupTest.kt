/*
 * Exercises group chats in two ways. The first test drives Ann's side through MainActivity's
 * Compose screens. The other two call Engine methods directly. Bob, Carol and Dave are further
 * Engines on the same in-process Relay, and delivery through it is asynchronous, so every check on
 * another Engine's database polls until a condition holds. JUnit builds a new instance for each
 * test, so every test gets a fresh relay and four fresh accounts from the field initializers. The
 * rule-checking test uses sendRaw with hand-built MessageContent to play a peer that breaks the
 * group rules, then inspects what Ann kept.
 */
package pl.dalralor.szept

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pl.dalralor.szept.relay.Relay

/** J9: groups through the app's screens (Ann is the app's own Engine), then the group rules at Engine level. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GroupTest {
    /**
     * The empty rule launches nothing itself; Compose finds its content in the MainActivity that
     * ActivityScenario starts in the UI test.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Field initializers run in order, so the relay is started before any user is built from it.
     */
    private val relay = Relay().start()
    private val ann = user(relay, "Ann", own = true)
    private val bob = user(relay, "Bob")
    private val carol = user(relay, "Carol")
    private val dave = user(relay, "Dave")
    /**
     * The ids are read with !! at construction, so a user without an account fails the test before
     * it runs.
     */
    private val annId = ann.accountId!!
    private val bobId = bob.accountId!!
    private val carolId = carol.accountId!!
    private val daveId = dave.accountId!!
    /**
     * Stays null in the Engine-level tests, hence the safe call in tearDown.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    /**
     * The activity is closed first, and the relay is shut last, after every Engine using it has
     * stopped.
     */
    @After fun tearDown() { screen?.close(); listOf(ann, bob, carol, dave).forEach { it.stop() }; relay.shutdown() }

    /**
     * The description names the condition in the failure raised after 20 seconds without it
     * holding.
     */
    private fun until(what: String, cond: () -> Boolean) = rule.waitUntil(what, 20_000, cond)
    /**
     * Matches whole texts and, unlike onNodeWithText, tolerates zero or several matching nodes.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads e's own database, so it includes the app's notes as well as typed messages, in the
     * order messagesForGroup returns them.
     */
    private fun notes(e: Engine, gid: String) = e.db.messagesForGroup(gid).map { it.text }

    @Test
    fun createWriteManageAndLeaveAGroupThroughTheScreens() {
        screen = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription(str(R.string.new_chat)).performClick()
        // Only our own Note to Self so far: no group can be made.
        rule.onNodeWithText(str(R.string.create_group)).assertIsNotEnabled()
        // The contacts arrive while the screen is open, so the create button only becomes enabled
        // once the list updates, which the next line waits for.
        ann.add(bob); ann.add(carol); ann.add(dave)
        until("create enabled") { rule.onAllNodes(hasText(str(R.string.create_group)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(str(R.string.create_group)).performClick()
        rule.onNodeWithText(str(R.string.group_name)).performTextInput("Trip")
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("Carol").performClick()
        rule.onNodeWithText(str(R.string.create)).performClick()
        until("group chat open") { shown(str(R.string.note_group_created, "Trip")) }
        // single() also asserts that creating produced exactly one group at Ann.
        val gid = ann.db.groups().single().id
        until("group and its note at Bob and Carol") { listOf(bob, carol).all { it.db.group(gid) != null && notes(it, gid).isNotEmpty() } }
        for ((e, other) in listOf(bob to carolId, carol to bobId)) {
            val g = e.db.group(gid)!!
            assertEquals("Trip", g.name)
            // Each recipient's list holds Ann and the other invitee but not itself: at Bob it is
            // {annId, carolId}.
            assertEquals(setOf(annId, other), g.members.toSet())
            // The one unread item is the "added you" note checked next.
            assertEquals(1, g.unread)
            assertEquals(listOf(str(R.string.note_added_you, "Ann", "Trip")), notes(e, gid))
            // The member they didn't know comes from the group's member list.
            assertTrue(e.db.contact(other)!!.fromUnknown)
        }

        // Back skips the form and lands on the list.
        rule.onNodeWithContentDescription(str(R.string.chat_back)).performClick()
        rule.onNodeWithContentDescription(str(R.string.new_chat)).assertExists()
        rule.onNodeWithText(str(R.string.create)).assertDoesNotExist()
        rule.onNodeWithText("Trip").performClick()
        rule.onNodeWithText(str(R.string.message)).performTextInput("hello all")
        rule.onNodeWithContentDescription(str(R.string.send)).performClick()
        until("text at Bob and Carol") { listOf(bob, carol).all { "hello all" in notes(it, gid) } }
        // runBlocking finishes Bob's send before Ann's screen is polled.
        runBlocking { bob.sendText("hi Ann", bob.db.group(gid)!!) }
        // Both texts must sit on one merged node, so the reply has to be shown together with Bob's
        // name.
        until("Bob's reply under his name") { rule.onAllNodes(hasText("hi Ann") and hasText("Bob")).fetchSemanticsNodes().isNotEmpty() }

        // The group card from the top bar: Save shows only for a changed, non-blank name.
        rule.onNodeWithText("Trip").performClick()
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.group_name)).performTextClearance()
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.group_name)).performTextInput("Trip 2")
        rule.onNodeWithText(str(R.string.save)).performClick()
        // Three members at this point (Ann, Bob, Carol), the count the others' change note
        // carries.
        val three = app.resources.getQuantityString(R.plurals.members, 3, 3)
        until("renamed at Bob and Carol, with a note") {
            listOf(bob, carol).all { it.db.group(gid)!!.name == "Trip 2" && str(R.string.note_changed_group, "Ann", "Trip 2", three) in notes(it, gid) }
        }
        rule.onNodeWithText(str(R.string.save)).assertDoesNotExist()
        // Ann, the one who renamed, gets a different note from the one the members get.
        assertTrue(str(R.string.note_renamed, "Trip 2") in notes(ann, gid))

        // Adding Dave sends the whole membership to everyone, Dave included.
        rule.onNodeWithText(str(R.string.add_members)).performScrollTo().performClick()
        rule.onNodeWithText("Dave").performClick()
        rule.onNodeWithText(str(R.string.add_selected)).performClick()
        // Maps each remaining member to the list it should see, which excludes itself. The leave
        // check below reuses it with annId removed.
        val others = mapOf(bob to listOf(annId, carolId, daveId), carol to listOf(annId, bobId, daveId), dave to listOf(annId, bobId, carolId))
        // The note is written after the group, so both are waited for.
        until("four members everywhere") {
            // The safe calls cover Dave, who has no copy of the group until the add reaches him.
            others.all { (e, ids) -> e.db.group(gid)?.members?.toSet() == ids.toSet() } && str(R.string.note_added_you, "Ann", "Trip 2") in notes(dave, gid)
        }

        // The disappearing option sets the timer for everyone, with a note.
        rule.onNodeWithText(str(R.string.dur_1d)).performScrollTo().performClick()
        // The one-day option must store 86400 (24 × 3600) in every member's copy.
        until("timer everywhere, with its note") {
            others.keys.all { it.db.group(gid)!!.disappearAfter == 86400 && str(R.string.note_timer_set, "Ann", str(R.string.dur_1d)) in notes(it, gid) }
        }

        // Leave is confirmed, tells the others and returns to the list without the group.
        rule.onNodeWithText(str(R.string.leave)).performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.leave_yes)).performClick()
        until("back on the list") { rule.onAllNodesWithContentDescription(str(R.string.new_chat)).fetchSemanticsNodes().isNotEmpty() }
        // Leaving removes Ann's whole copy of the group, not just her entry in it.
        assertNull(ann.db.group(gid))
        rule.onNodeWithText("Trip 2").assertDoesNotExist()
        until("Ann gone at the others, with a note") {
            // At Bob, for example, the expected set becomes {carolId, daveId}.
            others.all { (e, ids) -> e.db.group(gid)!!.members.toSet() == ids.toSet() - annId && str(R.string.note_left, "Ann") in notes(e, gid) }
        }
    }

    /** Group content [g] of any kind, for sendRaw to play a peer that breaks the rules. */
    private fun raw(kind: String, g: String, text: String? = null, ref: String? = null, op: String? = null, gname: String? = null,
                    members: List<Engine>? = null, expire: Int? = null, att: Attachment? = null) =
        MessageContent(UUID.randomUUID().toString(), System.currentTimeMillis() / 1000.0, kind, text = text, att = att,
            expire = expire, ref = ref, g = g, gname = gname, op = op,
            members = members?.map { Member(it.accountId!!, it.proto.identityKey.serialize().b64(), it.displayName) })

    @Test
    fun onlyMembersChangeOrWriteToAGroup() {
        // Dave becomes Ann's contact but is never put in G.
        listOf(bob, carol, dave).forEach { ann.add(it) }
        val g = runBlocking { ann.createGroup("G", listOf(ann.db.contact(bobId)!!, ann.db.contact(carolId)!!)) }.id
        waitFor("G at Bob and Carol") { bob.db.group(g) != null && carol.db.group(g) != null }
        runBlocking { bob.sendText("from bob", bob.db.group(g)!!) }
        waitFor("Bob's text") { "from bob" in notes(ann, g) }
        // Bob's message is the target of the reaction, edit and delete below.
        val fromBob = ann.db.messagesForGroup(g).single { it.text == "from bob" }

        // Dave is Ann's contact but no member: his set, messages, typing, signals, timer and leave for G are dropped.
        // A group new to Ann may be made by whoever lists themselves (H), not by anyone else (K).
        val (h, k) = List(2) { UUID.randomUUID().toString() }
        // Only H, the last of these sent, is waited for. That assumes Ann handles Dave's messages
        // in sending order, so the earlier ones are settled when H appears.
        listOf(
            raw("group", g, op = "set", gname = "Taken", members = listOf(ann, dave)),
            raw("text", g, text = "intruder"),
            raw("file", g, att = Attachment("x", "eA==", "eA==")),
            raw("typing", g, op = "start"),
            raw("reaction", g, ref = fromBob.id, text = "👍"),
            raw("timer", g, expire = 30),
            raw("group", g, op = "leave"),
            raw("group", k, op = "set", gname = "K", members = listOf(ann, bob)),
            raw("group", h, op = "set", gname = "H", members = listOf(ann, bob, dave)),
        ).forEach { dave.sendRaw(ann, it) }
        waitFor("H made by Dave") { ann.db.group(h) != null }
        val atAnn = ann.db.group(g)!!
        assertEquals("G", atAnn.name)
        // Ann's own list leaves her out even though she created G.
        assertEquals(setOf(bobId, carolId), atAnn.members.toSet())
        assertEquals(0, atAnn.disappearAfter)
        assertEquals(listOf(str(R.string.note_group_created, "G"), "from bob"), notes(ann, g))
        assertTrue(ann.db.message(fromBob.id)!!.reactionMap().isEmpty())
        // Typing state for a group is keyed by "g:" plus the group id.
        assertTrue(ann.typingIn("g:$g").isEmpty())
        assertNull(ann.db.group(k))
        // Dave listed [ann, bob, dave], and Ann kept {bobId, daveId} without her own id.
        assertEquals(setOf(bobId, daveId), ann.db.group(h)!!.members.toSet())

        // A member's typing shows; an edit of his G message sent under H, another group he is in, is ignored;
        // his set replaces the whole member list; his delete of his own message is applied.
        bob.sendRaw(ann, raw("typing", g, op = "start"))
        bob.sendRaw(ann, raw("edit", h, ref = fromBob.id, text = "moved"))
        bob.sendRaw(ann, raw("group", g, op = "set", gname = "G2", members = listOf(ann, bob, dave)))
        waitFor("G2") { ann.db.group(g)!!.name == "G2" }
        assertEquals(listOf(bobId), ann.typingIn("g:$g"))
        assertEquals("from bob", ann.db.message(fromBob.id)!!.text)
        // The set replaced the list outright: Carol, not listed, is gone and Dave is in.
        assertEquals(setOf(bobId, daveId), ann.db.group(g)!!.members.toSet())
        runBlocking { bob.deleteForAll(bob.db.message(fromBob.id)!!) }
        // Only a member's delete of his own message is applied, unlike Dave's earlier attempts.
        waitFor("deleted by its author") { ann.db.message(fromBob.id)!!.deleted }
    }

    @Test
    fun attachmentsAndReactionsReachEveryMember() {
        ann.add(bob); ann.add(carol)
        val g = runBlocking { ann.createGroup("G", listOf(ann.db.contact(bobId)!!, ann.db.contact(carolId)!!)) }
        waitFor("G at Bob and Carol") { bob.db.group(g.id) != null && carol.db.group(g.id) != null }
        runBlocking {
            // The file and the voice note go through runBlocking, so both are stored at Ann before
            // her messages are read.
            ann.sendFile(byteArrayOf(1, 2, 3), "a.pdf", "application/pdf", g)
            ann.sendAudio(byteArrayOf(4, 5), 2.5, g)
        }
        // The destructuring takes the first two attachment messages, expecting the file then the
        // voice note in sending order.
        val (file, voice) = ann.db.messagesForGroup(g.id).filter { it.hasAttachment }
        // attachmentFile is set once the attachment has been downloaded into mediaDir. The safe
        // call covers messages not yet arrived.
        waitFor("downloaded at Bob and Carol") { listOf(bob, carol).all { e -> listOf(file, voice).all { e.db.message(it.id)?.attachmentFile != null } } }
        for (e in listOf(bob, carol)) {
            val got = e.db.message(file.id)!!
            assertEquals(annId, got.senderId)
            assertEquals("a.pdf", got.fileName)
            // The downloaded bytes must equal what was sent, byte for byte.
            assertArrayEquals(byteArrayOf(1, 2, 3), File(e.mediaDir, got.attachmentFile!!).readBytes())
            // A delta of 0.0 demands the exact duration that was sent.
            assertEquals(2.5, e.db.message(voice.id)!!.duration, 0.0)
        }
        runBlocking { bob.react(bob.db.message(file.id)!!, "👍") }
        // The reaction must reach both other members under Bob's id.
        waitFor("reaction at Ann and Carol") { listOf(ann, carol).all { it.db.message(file.id)!!.reactionMap() == mapOf(bobId to "👍") } }
        // Reacting with null clears Bob's reaction everywhere.
        runBlocking { bob.react(bob.db.message(file.id)!!, null) }
        waitFor("reaction removed") { listOf(ann, carol).all { it.db.message(file.id)!!.reactionMap().isEmpty() } }
    }
}
