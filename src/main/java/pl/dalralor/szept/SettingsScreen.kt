/*
 * Hosts the settings screen and owns all of its state. Each switch and field state starts from the
 * engine's current value. These states are passed, together with the engine, context and scope, to
 * the content class that draws the cards. The key counts start as a placeholder and are filled by
 * a single load on the IO dispatcher. The confirm flag is raised by the delete button in the
 * content and shows a dialog here; confirming launches the delete-and-pop step.
 */
package pl.dalralor.szept

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: profile and key counts, privacy switches, chat switches, server, about, and delete
 * everything behind a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(engine: Engine, nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine values are read only once, when the screen first composes; after that the cards
    // write changes back to both these states and the engine.
    val name = remember { mutableStateOf(engine.displayName) }
    val counts = remember { mutableStateOf("…") }
    val lock = remember { mutableStateOf(engine.appLock) }
    val screenSec = remember { mutableStateOf(engine.screenSecurity) }
    val listen = remember { mutableStateOf(engine.listenInBackground) }
    val readRc = remember { mutableStateOf(engine.readReceipts) }
    val typingOn = remember { mutableStateOf(engine.typingIndicators) }
    val server = remember { mutableStateOf(engine.serverUrl) }
    // Null means no server check has run yet. The result survives recomposition but resets when
    // the screen leaves the composition.
    val serverOk = remember { mutableStateOf<Boolean?>(null) }
    val confirm = remember { mutableStateOf(false) }
    // Keyed on engine, so the count runs once per engine. The work happens on IO and the result is
    // assigned back in the effect's context. If the screen leaves first, the effect is cancelled
    // and the placeholder stays.
    LaunchedEffect(engine) { counts.value = withContext(Dispatchers.IO) { SettingsKeyCountsLoader(engine)() } }
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.settings_title)) }, navigationIcon = { SettingsBackButton(nav)() })
    }) { pad ->
        SettingsScreenContent(engine, name, counts, lock, ctx, screenSec, listen, readRc, typingOn, server, scope, serverOk, confirm).Content(pad)
    }
    // The dialog is declared after the Scaffold and shows above it. Because confirm is cleared
    // before the launch, the dialog closes even while the deletion is still running.
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text(stringResource(R.string.delete_everything)) },
        text = { Text(stringResource(R.string.delete_everything_warning)) },
        confirmButton = {
            TextButton(onClick = {
                confirm.value = false
                // Deleting ends the registration, which takes this screen out of the composition
                // and cancels its scope; NonCancellable lets the service stop and the pop still run,
                // on the main thread that the NavController requires.
                scope.launch(Dispatchers.Main + NonCancellable) { DeleteEverythingAndPop(engine, ctx, nav)() }
            }) { Text(stringResource(R.string.delete_confirm), color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = { confirm.value = false }) { Text(stringResource(android.R.string.cancel)) } },
    )
}
