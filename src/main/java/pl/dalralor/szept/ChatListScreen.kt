package pl.dalralor.szept

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

/**
 * Start screen: Note to Self, contacts and groups (pinned first, then by last activity), the
 * search over chat names and message texts, the "+" menu and the settings icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(engine: Engine, nav: NavHostController) {
    val v by engine.db.version.collectAsState()
    val contacts = remember(v) { engine.db.contacts().sortedWith(ContactSelfComparator(engine)) }
    val groups = remember(v) { engine.db.groups() }
    // sortedWith is stable, so among equal entries our own chat stays first.
    val all = remember(contacts, groups) {
        (contacts.map { ChatItem.C(it, chatName(engine, it)) } + groups.map { ChatItem.G(it) })
            .sortedWith(compareByDescending<ChatItem> { it.pinned }.thenByDescending { it.lastActivity })
    }
    val query = remember { mutableStateOf("") }
    val q = query.value
    val items = if (q.isBlank()) all else all.filter { it.name.contains(q.trim(), ignoreCase = true) }
    val found = remember(q, v) { if (q.isBlank()) emptyList() else engine.db.search(q) }
    val plus = remember { mutableStateOf(false) }
    val muteFor = remember { mutableStateOf<ChatItem?>(null) }
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
            Box {
                IconButton(onClick = { plus.value = true }) { Icon(Icons.Filled.Add, stringResource(R.string.new_chat)) }
                DropdownMenu(plus.value, { plus.value = false }) { ChatListDropdownMenu(nav, contacts, plus, engine)(this) }
            }
            ChatListSettingsIcon(nav)()
        })
    }) { pad ->
        ChatListScreenContent(all, items, engine, v.toLong(), nav, q, found, stringResource(R.string.note_to_self), query, muteFor, pad)
    }
    MuteForDialog(engine, muteFor)
}
