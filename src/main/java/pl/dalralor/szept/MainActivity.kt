/*
 * Shows the Compose UI, picking onboarding or the main navigation from the engine's registered
 * flow and drawing a lock screen while locked is true. Intents whose data parses as a ContactLink
 * are stored in pendingLink, which the navigation receives. When the engine's appLock is on, the
 * activity locks itself on create and on stop; authenticate unlocks it on success or when no
 * biometric or device credential is available, and onResume calls it while still locked. Engine
 * error texts appear as toasts while the activity is started.
 */
package pl.dalralor.szept

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Compose state, so setting it from onNewIntent recomposes SzeptNav with the new link.
     */
    private val pendingLink = mutableStateOf<ContactLink?>(null)
    val locked = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        handleIntent(intent)

        val engine = SzeptApp.instance.engine

        if (engine.appLock) locked.value = true
        applyScreenSecurity(engine.screenSecurity)
        // Each new error text of the engine is shown once while the app is on screen.
        lifecycleScope.launch {
            // Holds the last text seen, so the same text is not toasted twice in a row; a null in
            // between resets it, and the same text is then shown again.
            var shown: String? = null
            engine.lastError.flowWithLifecycle(lifecycle).collect {
                if (it != null && it != shown) Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show()
                shown = it
            }
        }

        setContent {
            SzeptTheme {
                val registered by engine.registered.collectAsState()
                val nav = rememberNavController()
                if (!registered) {
                    OnboardingScreen(engine)
                } else {
                    SzeptNav(engine, nav, pendingLink)
                }
                if (locked.value) LockScreen { authenticate() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val engine = SzeptApp.instance.engine
        // Runs on every return to the foreground, so a lock set in onStop asks for authentication
        // again.
        if (engine.appLock && locked.value) authenticate()
    }

    override fun onStop() {
        super.onStop()
        val engine = SzeptApp.instance.engine
        if (engine.appLock) locked.value = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // Intents with no data or with a string ContactLink.parse rejects are ignored, and any
        // earlier pendingLink stays.
        val data = i?.dataString ?: return
        val link = ContactLink.parse(data) ?: return
        pendingLink.value = link
    }

    /** Wlacz/wylacz FLAG_SECURE - blokuje zrzuty ekranu i podglad w "ostatnich". */
    fun applyScreenSecurity(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun authenticate() {
        // If neither weak biometrics nor a device credential can be used, the lock is dropped
        // rather than leaving the user stuck behind LockScreen.
        if (BiometricManager.from(this)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
            locked.value = false
            return
        }
        val prompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success clears the lock; on an error or cancel locked stays true, and
                // LockScreen's callback can call authenticate again.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    locked.value = false
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.unlock_prompt))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
        )
    }
}
