package pl.dalralor.szept

import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.RESUMED
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import pl.dalralor.szept.relay.Relay

/**
 * J2 chat list, J10 settings, J11 app lock and J12 background listening, run from the app's start:
 * SzeptApp + MainActivity with the app's own Engine (Ann) registered on the relay stand-in, Bob a
 * second install.
 */
@RunWith(AndroidJUnit4::class)
class ListSettingsBackgroundTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val relay = Relay().start()
    private val ann = user(relay, "Ann", own = true)
    private val bob = user(relay, "Bob")
    private val annId = ann.accountId!!
    private val bobId = bob.accountId!!
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(nm)

    @After fun tearDown() { scenario?.close(); ann.stop(); bob.stop(); relay.shutdown() }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun node(id: Int, vararg args: Any) = rule.onNodeWithText(str(id, *args))
    private fun icon(id: Int) = rule.onNodeWithContentDescription(str(id))
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun assertOrder(vararg names: String) = assertEquals(names.toList(), names.sortedBy { top(it) })
    private fun menu(chat: String, item: String) {
        rule.onNodeWithText(chat).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }
    private fun search(q: String) = node(R.string.search).performTextClearance().also { node(R.string.search).performTextInput(q) }

    /** Moves the activity to [state] and lets ProcessLifecycleOwner's delayed pause/stop run. */
    private fun moveTo(state: androidx.lifecycle.Lifecycle.State) {
        scenario!!.moveToState(state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun chatListShowsOrdersSearchesAndMenus() {
        launch()
        // Only Note to Self: the empty state; its button and the "+" menu open the add screen,
        // and a group cannot be created yet.
        waitShown(str(R.string.empty_title))
        node(R.string.btn_add).performClick()
        waitShown(str(R.string.my_link))
        icon(R.string.go_back).performClick()
        icon(R.string.new_chat).performClick()
        node(R.string.create_group).assertIsNotEnabled()
        icon(R.string.add_contact).performClick()
        waitShown(str(R.string.my_link))
        icon(R.string.go_back).performClick()

        val bobAtAnn = ann.add(bob)
        val annAtBob = bob.add(ann)
        runBlocking { ann.createGroup("Team", listOf(bobAtAnn)) }
        runBlocking { bob.sendText("Hello Ann", annAtBob) }
        waitShown("Hello Ann")
        // Last activity first; the row shows the summary and the unread count.
        rule.onNodeWithText("Bob").assert(hasText("Hello Ann")).assert(hasText("1"))
        assertOrder("Bob", "Team", str(R.string.note_to_self))
        // Pinned first, then among the pinned by last activity.
        menu("Team", str(R.string.pin))
        rule.waitUntil(5_000) { top("Team") < top("Bob") }
        assertOrder("Team", "Bob", str(R.string.note_to_self))
        menu("Bob", str(R.string.pin))
        rule.waitUntil(5_000) { top("Bob") < top("Team") }
        assertTrue(ann.db.contact(bobId)!!.pinned)
        menu("Team", str(R.string.unpin))
        waitFor("unpinned") { ann.db.groups().none { it.pinned } }

        // Mute for… one hour, then Unmute.
        menu("Bob", str(R.string.mute_for))
        node(R.string.dur_1h).performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(str(R.string.muted)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ann.db.contact(bobId)!!.mutedUntil in System.currentTimeMillis() + 3_500_000..System.currentTimeMillis() + 3_600_000)
        menu("Bob", "Unmute")
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(str(R.string.muted)).fetchSemanticsNodes().isEmpty() }
        assertFalse(ann.db.contact(bobId)!!.isMuted())

        // Search: chats by name, messages under found_in_chats, no_results; a hit opens its chat.
        search("bo")
        rule.waitUntil(5_000) { !shown("Team") }
        assertTrue(shown("Bob"))
        search("zzz")
        waitShown(str(R.string.no_results))
        search("HELLO")
        waitShown(str(R.string.found_in_chats))
        rule.onNodeWithText("Bob: Hello Ann").performClick()
        rule.waitUntil(10_000) { ann.db.contact(bobId)!!.unread == 0 }
        icon(R.string.chat_back).performClick()
        waitShown("Team")
    }

    @Test
    fun settingsPersistTakeEffectAndDeleteEverything() {
        launch()
        icon(R.string.settings_title).performClick()
        waitShown(str(R.string.one_time_keys, "40 / 40"))
        node(R.string.my_id, annId).assertExists()
        // The display name is kept and travels with messages.
        node(R.string.display_name).performTextClearance()
        node(R.string.display_name).performTextInput("Anna")
        assertEquals("Anna", ann.displayName)
        runBlocking { ann.sendText("hi", ann.add(bob)) }
        waitFor("name at Bob") { bob.db.contact(annId)?.name == "Anna" }

        // Switches are stored and take effect: FLAG_SECURE on MainActivity's window, the service.
        fun secure() = activity.window.attributes.flags and FLAG_SECURE != 0
        assertTrue(secure())
        node(R.string.screen_security).performScrollTo().performClick()
        assertFalse(secure() || ann.screenSecurity)
        node(R.string.screen_security).performClick()
        assertTrue(secure() && ann.screenSecurity)
        node(R.string.listen_background).performScrollTo().performClick()
        assertFalse(ann.listenInBackground)
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        node(R.string.listen_background).performClick()
        node(R.string.read_receipts).performScrollTo().performClick()
        node(R.string.typing_indicators).performScrollTo().performClick()
        assertFalse(ann.readReceipts || ann.typingIndicators)
        node(R.string.app_lock).performScrollTo().performClick()
        assertTrue(ann.appLock && ann.listenInBackground)

        // Check: error mark where nothing listens, the key counts then show "–"; ok mark on the relay.
        fun check(url: String, mark: Int) {
            node(R.string.server_url).performScrollTo().performTextClearance()
            node(R.string.server_url).performTextInput(url)
            node(R.string.check).performScrollTo().performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(str(mark)).fetchSemanticsNodes().isNotEmpty() }
        }
        check("http://127.0.0.1:1", R.string.server_unreachable)
        icon(R.string.go_back).performClick()
        icon(R.string.settings_title).performClick()
        waitShown(str(R.string.one_time_keys, "–"))
        check(relay.url, R.string.server_ok)
        assertEquals(relay.url, ann.serverUrl)

        // Delete everything asks first, then the account is gone on the relay and here.
        node(R.string.delete_everything).performScrollTo().performClick()
        node(R.string.delete_confirm).performClick()
        waitShown(str(R.string.register))
        assertTrue(runCatching { bob.api.bundle(annId) }.isFailure)
        assertEquals(KeyCounts(0, 0), relay.keyCounts(annId))
        assertTrue(ann.db.contacts().isEmpty() && ann.db.messages(bobId).isEmpty())
        assertFalse(ann.appLock)
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun appLockCoversTheAppUntilAuthenticated() {
        launch()
        // Off: leaving and coming back locks nothing.
        moveTo(CREATED)
        moveTo(RESUMED)
        assertFalse(activity.locked.value)
        icon(R.string.settings_title).performClick()
        node(R.string.app_lock).performScrollTo().performClick()
        // On: leaving locks; without biometrics or device credential coming back unlocks at once.
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        moveTo(CREATED)
        assertTrue(activity.locked.value)
        moveTo(RESUMED)
        assertFalse(activity.locked.value)
        node(R.string.unlock).assertDoesNotExist()
        // With them, coming back shows BiometricPrompt and the lock screen stays over the content.
        biometrics.setCanAuthenticate(true)
        moveTo(CREATED)
        moveTo(RESUMED)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
        assertTrue(activity.locked.value)
        waitShown(str(R.string.unlock_prompt))
        node(R.string.unlock).assertExists()
    }

    @Test
    fun backgroundListeningKeepsTheEngineAndNotifies() {
        val annAtBob = bob.add(ann)
        // The host's part that Robolectric skips: installing the manifest's androidx.startup
        // provider, which attaches ProcessLifecycleOwner to the app.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.dalralor.szept.androidx-startup")
        launch()
        // Going to the foreground starts the Engine and, listening in the background, the service.
        moveTo(CREATED)
        ann.stop()
        shadowOf(app).clearStartedServices()
        moveTo(RESUMED)
        waitFor("online") { ann.connection.value == Connection.ONLINE }
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(ListenService::class.java).create().startCommand(0, 1)
        assertEquals(Notifications.CH_SVC, notifications.getNotification(2).channelId)

        // Messages are handled in order: once the second is stored, the first has been handled.
        fun receive(vararg texts: String) {
            runBlocking { texts.forEach { bob.sendText(it, annAtBob) } }
            waitFor(texts.last()) { ann.db.messages(bobId).any { it.text == texts.last() } }
        }
        // In the foreground a message raises no notification.
        receive("front", "front 2")
        assertNull(notifications.getNotification(1))
        // In the background the Engine stays connected and a message notifies, without its text.
        moveTo(CREATED)
        assertEquals(Connection.ONLINE, ann.connection.value)
        receive("secret words")
        waitFor("notified") { notifications.getNotification(1) != null }
        val n = notifications.getNotification(1)
        assertEquals(Notifications.CH_MSG, n.channelId)
        assertEquals(str(R.string.new_message), n.extras.getCharSequence("android.text").toString())
        assertFalse(n.extras.keySet().any { n.extras.get(it).toString().contains("secret") })
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // A muted chat raises none.
        ann.mute(ann.db.contact(bobId)!!, Long.MAX_VALUE)
        nm.cancelAll()
        receive("muted", "muted 2")
        assertNull(notifications.getNotification(1))

        // Not listening in the background, going to the background stops the Engine.
        ann.listenInBackground = false
        moveTo(RESUMED)
        moveTo(CREATED)
        assertEquals(Connection.OFFLINE, ann.connection.value)
    }

    @Test
    fun searchMuteAndServerRules() {
        val bobAtAnn = ann.add(bob)
        runBlocking { bob.createGroup("Alpha team", listOf(bob.add(ann))) }
        waitFor("group note") { ann.db.groups().isNotEmpty() }
        runBlocking {
            ann.sendText("Alpha one", bobAtAnn)
            ann.sendText("the ALPHA two", bobAtAnn)
            ann.sendFile(byteArrayOf(1), "alpha.txt", "text/plain", bobAtAnn)
        }
        val two = ann.db.messages(bobId).single { it.text == "the ALPHA two" }
        // Case-insensitive, text messages only (no note of others in a group, no file), newest first.
        assertEquals(listOf("the ALPHA two", "Alpha one"), ann.db.search(" alpha ").map { it.text })
        runBlocking { ann.deleteForAll(two) }
        assertEquals(listOf("Alpha one"), ann.db.search("ALPHA").map { it.text })
        assertTrue(ann.db.search("  ").isEmpty())

        // A mute lasts its time from now; forever never ends; 0 unmutes.
        val now = System.currentTimeMillis()
        ann.mute(bobAtAnn, 8 * 3_600_000L)
        val c = ann.db.contact(bobId)!!
        assertTrue(c.isMuted(now + 8 * 3_600_000L - 60_000) && !c.isMuted(now + 8 * 3_600_000L + 60_000))
        ann.mute(c, Long.MAX_VALUE)
        assertTrue(ann.db.contact(bobId)!!.isMuted(Long.MAX_VALUE - 1))
        ann.mute(c, 0)
        assertFalse(ann.db.contact(bobId)!!.isMuted())
        // A server address not starting with http is ignored.
        ann.serverUrl = "relay.example"
        assertEquals(relay.url, ann.serverUrl)
    }
}
