/*
 * Collects the display name and server URL, prefilled from the engine, and starts registration.
 * Four remembered states tie the parts together. The name and server states hold the field text,
 * busy disables Register and shows a spinner while the job runs, and error holds the message shown
 * at the bottom. Register writes the settings to the engine, sets busy and clears the previous
 * error before it launches the job in the composition's scope. The job receives error and busy so
 * it can update them.
 */
package pl.dalralor.szept

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * First start: display name and server address, then Register. On success engine.registered turns
 * true and MainActivity swaps this screen for the chat list.
 */
@Composable
fun OnboardingScreen(engine: Engine) {
    // The engine values are read only once, when the screen first composes; edits stay in these
    // states until Register is pressed.
    val name = remember { mutableStateOf(engine.displayName) }
    val server = remember { mutableStateOf(engine.serverUrl) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Order matters: the background comes before safeDrawingPadding so it fills behind the system
    // bars, and the 24dp padding sits inside the scroll so it scrolls with the content.
    Column(
        Modifier.fillMaxSize().background(Sowa.backdrop).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(96)
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, color = Sowa.ink)
        OutlinedTextField(
            name.value, { name.value = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.display_name)) }, singleLine = true,
        )
        // The Uri keyboard only changes the key layout. The text is not checked here; it is only
        // trimmed when Register is pressed.
        OutlinedTextField(
            server.value, { server.value = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.server_url)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // The settings are stored before registering, so register() uses the server typed here.
        Button(
            onClick = {
                engine.displayName = name.value
                engine.serverUrl = server.value.trim()
                busy.value = true
                error.value = null
                scope.launch { OnboardingRegisterJob(engine, error, busy)() }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.register)) }
        // Register stays disabled until busy turns false again, and the job is handed busy for
        // that.
        if (busy.value) CircularProgressIndicator()
        // A null error shows nothing; since each press clears it, an old message disappears as
        // soon as the user retries.
        error.value?.let { Text(it, color = Sowa.warn, style = MaterialTheme.typography.bodySmall) }
    }
}
