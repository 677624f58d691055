/*
 * Runs MainActivity's onboarding under a Compose test rule against an in-memory Relay started for
 * each test. register() fills the name and server fields, found by their label texts, then taps
 * Register. Each test waits up to 20 seconds for the screen to settle and checks both the UI and
 * the app's Engine. tearDown stops that Engine and the relay.
 */
package pl.dalralor.szept

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.dalralor.szept.relay.Relay

/** J1: onboarding registers on the relay and opens the chat list; an unreachable relay shows the error. */
@RunWith(AndroidJUnit4::class)
class RegisterTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val relay = Relay().start()

    @After fun tearDown() { app.engine.stop(); relay.shutdown() }

    private fun register(server: String) {
        rule.onNodeWithText(str(R.string.display_name)).performTextInput("Ann")
        // The field is cleared first so that the typed address replaces whatever it held.
        rule.onNodeWithText(str(R.string.server_url)).performTextClearance()
        rule.onNodeWithText(str(R.string.server_url)).performTextInput(server)
        rule.onNodeWithText(str(R.string.register)).performClick()
    }

    @Test
    fun registerOpensTheChatList() {
        register(relay.url)
        rule.waitUntil(20_000) { rule.onAllNodesWithText(str(R.string.empty_title)).fetchSemanticsNodes().isNotEmpty() }
        val engine = app.engine
        // Forty of each one-time key on the relay shows that registration also uploaded keys.
        assertEquals(KeyCounts(40, 40), relay.keyCounts(engine.accountId!!))
        assertEquals(str(R.string.note_to_self), engine.db.contact(engine.accountId!!)!!.name)
    }

    @Test
    fun unreachableRelayShowsTheErrorAndClearsBusy() {
        register("http://127.0.0.1:1")
        // More than one match is needed: the server field itself shows the address, so a second
        // node is the error text.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("127.0.0.1:1", substring = true).fetchSemanticsNodes().size > 1 }
        // The button being enabled again shows that the busy state was cleared after the failure.
        rule.onNodeWithText(str(R.string.register)).assertIsEnabled()
        assertFalse(app.engine.registered.value)
    }
}
