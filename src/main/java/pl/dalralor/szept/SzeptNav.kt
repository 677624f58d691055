/*
 * Binds each route to a destination object built from the engine and the controller, starting on
 * the chat list; routes with {id} take the item's id as an argument.
 */
package pl.dalralor.szept

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

/**
 * The app's navigation graph. A contact link opened from outside (pendingLink) is confirmed in a
 * dialog over whatever screen is showing.
 */
@Composable
fun SzeptNav(engine: Engine, nav: NavHostController, pendingLink: MutableState<ContactLink?>) {
    NavHost(nav, startDestination = "list") {
        composable("list", content = ChatListDestination(engine, nav))
        composable("add", content = AddContactDestination(engine, nav))
        composable("newgroup", content = NewGroupDestination(engine, nav))
        composable("settings", content = SettingsDestination(engine, nav))
        composable("chat/{id}", content = ChatDestination(engine, nav))
        composable("group/{id}", content = GroupChatDestination(engine, nav))
        composable("contact/{id}", content = ContactInfoDestination(engine, nav))
        composable("groupinfo/{id}", content = GroupInfoDestination(engine, nav))
    }
    // Placed after the NavHost so the confirm dialog draws over the current route; it stays
    // composed while pendingLink holds a link and disappears only once something sets it back to
    // null.
    if (pendingLink.value != null) AddContactConfirm(engine, nav, pendingLink)
}
