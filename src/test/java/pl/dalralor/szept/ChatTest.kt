package pl.dalralor.szept

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pl.dalralor.szept.relay.Relay

/** J5 and J6 through the chat screen: Ann is the app itself (SzeptApp + MainActivity), Bob a second install. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val relay = Relay().start()
    private val ann = user(relay, "Ann", own = true)
    private val bob = user(relay, "Bob")
    private val annId = ann.accountId!!
    private val bobId = bob.accountId!!
    private val bobAtAnn = ann.add(bob)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    /** Answers name and type queries for content://pl.dalralor.szept.test/<name>; the bytes come from [serve]. */
    class Served : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".txt")) "text/plain" else "application/octet-stream"
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @After fun tearDown() { if (::scenario.isInitialized) scenario.close(); ann.stop(); bob.stop(); relay.shutdown() }

    private fun openChat() {
        Robolectric.setupContentProvider(Served::class.java, "pl.dalralor.szept.test")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.onNodeWithText("Bob").performClick()
        until { has(str(R.string.message)) }
    }

    private fun until(cond: () -> Boolean) = rule.waitUntil(20_000, cond)
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun field() = rule.onNode(hasSetTextAction())
    private fun draftIs(text: String) = rule.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun send() = rule.onNodeWithContentDescription(str(R.string.send)).performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }
    /** The colour that the first text showing [text] is drawn in. */
    private fun colorOf(text: String) = ArrayList<TextLayoutResult>().also {
        rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }.single().layoutInput.style.color
    private fun uri(name: String) = Uri.parse("content://pl.dalralor.szept.test/$name")
    private fun serve(name: String, data: ByteArray) =
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri(name)) { data.inputStream() }

    /** Long-presses the first bubble showing [text] and picks [item] from its menu. */
    private fun menu(text: String, item: String) {
        rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        click(item)
    }

    /** Opens the attach menu, picks [source] and answers its picker with the served file [name]. */
    private fun pick(source: Int, name: String) {
        rule.onNodeWithContentDescription(str(R.string.attach)).performClick()
        click(str(source))
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri(name)))
    }

    private fun bobGot(kind: String) = bob.db.messages(annId).filter { it.kind == kind && it.attachmentFile != null }

    @Test
    fun messageActionsReachBothSides() {
        val g = runBlocking { ann.createGroup("Friends", listOf(bobAtAnn)) }
        runBlocking { bob.sendText("hello", bob.add(ann)) }
        waitFor("hello and the group at their places") { ann.db.messages(bobId).isNotEmpty() && bob.db.group(g.id) != null }
        val hello = ann.db.messages(bobId).single()
        openChat()
        // A received text reads light on its bubble.
        assertEquals(Sowa.ink, colorOf("hello"))

        // Reply: the banner names whom; both sides keep the link and Ann's bubble quotes the original.
        menu("hello", str(R.string.reply))
        rule.onNodeWithText(str(R.string.reply_to, "Bob")).assertExists()
        field().performTextInput("yes")
        send()
        until { bob.db.messages(annId).any { it.text == "yes" } }
        val yes = bob.db.messages(annId).single { it.text == "yes" }
        assertEquals(hello.id, yes.replyTo)
        until { rule.onAllNodesWithText("hello").fetchSemanticsNodes().size == 2 }

        // Edit: the draft holds the text, Check sends, both sides show the new text as edited.
        menu("yes", str(R.string.edit))
        rule.onNodeWithText(str(R.string.editing_message)).assertExists()
        assertTrue(draftIs("yes"))
        field().performTextReplacement("yes!")
        send()
        until { bob.db.message(yes.id)!!.text == "yes!" && has(str(R.string.edited)) }
        assertNotNull(bob.db.message(yes.id)!!.editedAt)

        // React quickly, change it in the picker, remove it.
        menu("hello", "👍")
        until { bob.db.message(hello.id)!!.reactionMap() == mapOf(annId to "👍") }
        menu("hello", str(R.string.react))
        click("❤️")
        // A pick closes the picker.
        until { bob.db.message(hello.id)!!.reactionMap() == mapOf(annId to "❤️") && has("❤️ 1") && !has(str(R.string.react)) }
        menu("hello", str(R.string.react))
        click(str(R.string.remove_my_reaction, "❤️"))
        until { bob.db.message(hello.id)!!.reactionMap().isEmpty() }

        // Quote puts a "> " line in front of the draft.
        field().performTextInput("ok")
        menu("hello", str(R.string.quote))
        until { draftIs("> hello\nok") }
        field().performTextClearance()

        // Forward to the group: a new message there.
        menu("hello", str(R.string.forward))
        click("Friends")
        toast(str(R.string.forwarded))
        until { bob.db.messagesForGroup(g.id).any { it.text == "hello" && it.senderId == annId } }

        // Delete for everyone: no text and no reply link on either side; then only local deletion is offered.
        menu("yes!", str(R.string.delete_for_all))
        until { bob.db.message(yes.id)!!.deleted && has(str(R.string.message_deleted)) }
        assertEquals("" to null, bob.db.message(yes.id)!!.let { it.text to it.replyTo })
        rule.onNodeWithText(str(R.string.message_deleted)).performTouchInput { longClick() }
        assertFalse(has(str(R.string.reply)) || has(str(R.string.delete_for_all)))
        click(str(R.string.delete_locally))
        until { ann.db.message(yes.id) == null }

        // Delete locally: gone here only.
        menu("hello", str(R.string.delete_locally))
        until { ann.db.message(hello.id) == null && !has("hello") }
        assertNotNull(bob.db.message(hello.id))
    }

    @Test
    fun imagesFilesAndVoiceAreSentAndShown() {
        openChat()
        // An image from the gallery arrives downscaled to 1600 px as JPEG; the preview opens it.
        serve("big.png", ByteArrayOutputStream().also {
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray())
        pick(R.string.attach_gallery, "big.png")
        until { bobGot(Message.IMAGE).isNotEmpty() }
        val img = File(bob.mediaDir, bobGot(Message.IMAGE).single().attachmentFile!!)
        val bytes = img.readBytes()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1600 to 800, bmp.width to bmp.height)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        assertEquals("jpg", img.extension)
        until { rule.onAllNodesWithContentDescription(str(R.string.summary_photo)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(str(R.string.summary_photo)).performClick()
        rule.onNodeWithContentDescription(str(R.string.photo_preview)).assertExists()
        rule.onNodeWithContentDescription(str(R.string.photo_preview)).performClick()

        // A file keeps its name and type from the content resolver.
        serve("notes.txt", "some notes".toByteArray())
        pick(R.string.attach_file, "notes.txt")
        until { bobGot(Message.FILE).isNotEmpty() && has("notes.txt") }
        val file = bobGot(Message.FILE).single()
        assertEquals("notes.txt" to "text/plain", file.fileName to file.mime)
        assertEquals("some notes", File(bob.mediaDir, file.attachmentFile!!).readText())

        // The record button asks for the microphone first and records nothing without it.
        val rec = rule.onNodeWithContentDescription(str(R.string.record))
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        rec.performTouchInput { down(center); up() }
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(has(str(R.string.slide_to_cancel)))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val voice = File(activity.cacheDir, "voice.m4a")
        fun record(ms: Long, end: () -> Unit) {
            rec.performTouchInput { down(center) }
            until { has(str(R.string.slide_to_cancel)) }
            voice.writeBytes(ByteArray(2000) { it.toByte() })
            Thread.sleep(ms)
            end()
            until { !has(str(R.string.slide_to_cancel)) }
        }
        // Sliding left cancels, too short is refused, a release sends audio/mp4 with its duration.
        record(1100) { rec.performTouchInput { moveBy(Offset(-400f, 0f)); up() } }
        record(0) { rec.performTouchInput { up() } }
        toast(str(R.string.recording_too_short))
        record(1100) { rec.performTouchInput { up() } }
        until { bobGot(Message.AUDIO).isNotEmpty() }
        val audio = bob.db.messages(annId).single { it.kind == Message.AUDIO }
        assertEquals("audio/mp4", audio.mime)
        assertTrue(audio.duration in 1.0..10.0)
        until { has(durationLabel(audio.duration)) }
        assertEquals("m4a", File(bob.mediaDir, audio.attachmentFile!!).extension)
        assertFalse(voice.exists())
    }

    @Test
    fun bannersRefusalsAndRetry() {
        runBlocking { bob.sendText("hello", bob.add(ann)) }
        waitFor("hello") { ann.db.messages(bobId).isNotEmpty() }
        val hello = ann.db.messages(bobId).single()
        openChat()
        // Someone else's message offers neither edit nor delete for everyone, and the engine refuses both.
        rule.onNodeWithText("hello").performTouchInput { longClick() }
        assertFalse(has(str(R.string.edit)) || has(str(R.string.delete_for_all)))
        // Cancelling a reply keeps the draft.
        click(str(R.string.reply))
        field().performTextInput("draft")
        rule.onNodeWithContentDescription(str(R.string.cancel)).performClick()
        assertFalse(has(str(R.string.reply_to, "Bob")))
        assertTrue(draftIs("draft"))
        runBlocking { ann.edit(hello, "changed"); ann.deleteForAll(hello) }
        assertEquals("hello" to false, ann.db.message(hello.id)!!.let { it.text to it.deleted })

        // A failed send shows Retry; with the relay back, the retry reaches Bob once under the same id.
        ann.serverUrl = "http://127.0.0.1:1"
        send()
        until { has(str(R.string.retry)) }
        val draft = ann.db.messages(bobId).single { it.isMine }
        assertEquals(Message.FAILED, draft.status)
        ann.serverUrl = relay.url
        click(str(R.string.retry))
        until { bob.db.message(draft.id) != null && !has(str(R.string.retry)) }

        // Editing replaces the reply banner and its cancel empties the draft.
        menu("hello", str(R.string.reply))
        menu("draft", str(R.string.edit))
        assertFalse(has(str(R.string.reply_to, "Bob")))
        rule.onNodeWithContentDescription(str(R.string.cancel)).performClick()
        assertFalse(has(str(R.string.editing_message)) || draftIs("draft"))

        // Deleted messages and notes are not forwarded, and a deleted message takes no edit.
        runBlocking { ann.deleteForAll(draft) }
        val deleted = ann.db.message(draft.id)!!
        val note = Message("n", null, "note", isMine = false, sentAt = 0, groupId = "g")
        runBlocking { ann.edit(deleted, "again"); ann.forward(deleted, bobAtAnn); ann.forward(note, bobAtAnn) }
        assertEquals(listOf(draft.id to ""), ann.db.messages(bobId).filter { it.isMine }.map { it.id to it.text })
        assertEquals(1, bob.db.messages(annId).count { !it.isMine })
    }

    @Test
    fun attachmentErrors() {
        runBlocking { bob.sendFile("x".toByteArray(), "a.tar/gz", null, bob.add(ann)) }
        val lost = UUID.randomUUID().toString()
        bob.sendRaw(ann, MessageContent(lost, System.currentTimeMillis() / 1000.0, "file", att = Attachment("gone", "AAAA", "AAAA"), fn = "lost.txt"))
        waitFor("both files at Ann") { ann.db.messages(bobId).size == 2 && ann.db.messages(bobId).all { it.attachmentFile != null || it.text.isNotEmpty() } }
        openChat()
        // A download that fails shows attachment_failed; a received name's odd suffix is stored as .bin.
        until { has(str(R.string.attachment_failed)) && has("a.tar_gz") }
        val got = ann.db.messages(bobId).single { it.id != lost }
        assertEquals("bin", File(ann.mediaDir, got.attachmentFile!!).extension)

        // An attachment whose file is gone is not forwarded.
        File(ann.mediaDir, got.attachmentFile!!).delete()
        menu("a.tar_gz", str(R.string.forward))
        click(str(R.string.note_to_self))
        toast(str(R.string.forward_no_file))

        // Over 32 MiB is refused, an unreadable Uri reported; neither is sent.
        serve("huge.bin", ByteArray(32 * 1024 * 1024 + 1))
        pick(R.string.attach_file, "huge.bin")
        toast(str(R.string.file_too_big, 32))
        pick(R.string.attach_file, "missing.bin")
        toast(str(R.string.file_read_failed))
        assertTrue(ann.db.messages(bobId).none { it.isMine } && ann.db.messages(annId).isEmpty())
    }

    @Test
    fun actionsFiredAtOnceAllArrive() {
        runBlocking { ann.sendText("first", bobAtAnn) }
        waitFor("first") { bob.db.messages(annId).isNotEmpty() }
        val first = ann.db.messages(bobId).single()
        // Each seal changes the session: sent at once, none may reuse a counter and be dropped as a duplicate.
        runBlocking {
            listOf(
                async(Dispatchers.IO) { ann.react(first, "👍") }, async(Dispatchers.IO) { ann.edit(first, "edited") },
                async(Dispatchers.IO) { ann.sendText("second", bobAtAnn) }, async(Dispatchers.IO) { ann.sendText("third", bobAtAnn) },
            ).awaitAll()
        }
        waitFor("all four at Bob") {
            bob.db.message(first.id)!!.let { it.text == "edited" && it.reactionMap() == mapOf(annId to "👍") } &&
                bob.db.messages(annId).map { it.text }.containsAll(listOf("second", "third"))
        }
    }
}
