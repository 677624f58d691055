package pl.dalralor.szept

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * List pane: the filtered list, an empty-state if there are no chats besides our own,
 * a "no results" note, or the search dive-in (matching messages).
 */
@Composable
internal fun ChatListScreenContent(all: List<ChatItem>, items: List<ChatItem>, engine: Engine, tick: Long, nav: NavHostController, q: String, found: List<Message>, selfName: String, query: MutableState<String>, muteFor: MutableState<ChatItem?>, pad: PaddingValues) {
    // Our own self-chat alone doesn't count as having chats
    if (!all.any { !(it is ChatItem.C && engine.isSelf(it.c)) }) {
        Column(Modifier.fillMaxSize().padding(pad).padding(30.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Logo(90); Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.empty_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.empty_text), Modifier.padding(vertical = 10.dp), color = Sowa.textMuted, textAlign = TextAlign.Center)
            Button({ nav.navigate("add") }) { Text(stringResource(R.string.btn_add)) }
        }
    } else LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The search field is its own keyed item, so it scrolls with the list and stays visible
        // when nothing matches.
        item(key = "search") { ChatSearch(query) }
        // A contact opens chat/{id}, a group group/{id}.
        items(items, key = { it.key }) { ci ->
            ChatRow(engine, ci, muteFor) { nav.navigate(when (ci) { is ChatItem.C -> "chat/${ci.c.id}"; is ChatItem.G -> "group/${ci.g.id}" }) }
        }
        // Shown only when a query matched neither chats nor messages. Message hits show their own
        // header instead.
        if (q.isNotEmpty() && items.isEmpty() && found.isEmpty()) item(key = "none") { Text(stringResource(R.string.no_results), Modifier.padding(16.dp), color = Sowa.textMuted) }
        if (found.isNotEmpty()) {
            item(key = "found-h") { Text(stringResource(R.string.found_in_chats), color = Sowa.textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) }
            // The "m:" prefix keeps message keys distinct from chat keys and the fixed item keys
            // in the same list.
            items(found.size, key = { "m:" + found[it].id }) { SearchHitItemContent(found, engine, selfName, nav)(this, it) }
        }
    }
}
