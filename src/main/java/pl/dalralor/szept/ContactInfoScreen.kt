package pl.dalralor.szept

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * The contact card: name, safety number, disappearing timer and deleting. The contact is re-read on
 * every database change, so saved toggles show at once; once it is gone the card goes back to the
 * list. For Note to Self there is no safety number and deleting only clears the notes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactInfoScreen(engine: Engine, nav: NavHostController, id: String) {
    val scope = rememberCoroutineScope()
    val v by engine.db.version.collectAsState()
    val contact = remember(v) { engine.db.contact(id) }
    if (contact == null) {
        LaunchedEffect(Unit) { nav.popBackStack("list", false) }
        return
    }
    val self = engine.isSelf(contact)
    val name = remember { mutableStateOf(contact.name) }
    // Recomputed only when the stored key changes; an unregistered engine shows no number.
    val safety = remember(contact.identityKey.contentHashCode()) {
        if (self) "" else runCatching { engine.proto.safetyNumber(contact.id, contact.identityKey) }.getOrDefault("")
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.contact_title)) },
            navigationIcon = { ContactInfoBackButton(nav) }
        )
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card { SelfOrContactRow(self, contact, engine, name) }
            if (!self) Card { SafetyNumberColumn(safety, contact, engine) }
            Card { DisappearingOptions(scope, engine, contact).run { Content() } }
            // Note to Self only loses its messages and the card stays; any other contact is gone
            // with its chat, so the card goes back to the list.
            OutlinedButton(
                onClick = {
                    engine.delete(contact)
                    if (!self) nav.popBackStack("list", false)
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { DeleteButtonContent(self).run { Content() } }
        }
    }
}
