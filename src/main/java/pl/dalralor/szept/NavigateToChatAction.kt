/*
 * Navigates to "group/<groupId>" when the message has a group, else to "chat/<contactId>"; groupId
 * 7 gives "group/7".
 */
package pl.dalralor.szept

import androidx.navigation.NavHostController

class NavigateToChatAction(
    private val nav: NavHostController,
    private val m: Message,
) : () -> Unit {
    override fun invoke() {
        val route = if (m.groupId != null) "group/${m.groupId}" else "chat/${m.contactId}"
        nav.navigate(route)
    }
}
