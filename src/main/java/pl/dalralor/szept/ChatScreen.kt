package pl.dalralor.szept

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** The 1:1 chat with the contact [id]; once the contact is gone the screen pops itself. */
@Composable
fun ChatScreen(engine: Engine, nav: NavHostController, id: String) {
    val v by engine.db.version.collectAsState()
    val contact = remember(v, id) { engine.db.contact(id) }
    if (contact != null) ChatBody(engine, nav, contact, null)
    else LaunchedEffect(Unit) { nav.popBackStack() }
}
