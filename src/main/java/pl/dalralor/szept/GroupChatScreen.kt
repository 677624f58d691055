package pl.dalralor.szept

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** The chat of the group [id]; once the group is gone (left) the screen pops itself. */
@Composable
fun GroupChatScreen(engine: Engine, nav: NavHostController, id: String) {
    val v by engine.db.version.collectAsState()
    val group = remember(v, id) { engine.db.group(id) }
    if (group != null) ChatBody(engine, nav, null, group)
    else LaunchedEffect(Unit) { nav.popBackStack() }
}
