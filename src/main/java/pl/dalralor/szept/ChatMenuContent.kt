/*
 * Builds the menu rows on each composition: mute status is read fresh from the wrapped contact or
 * group, while click handlers are remembered objects that share the menu and muteFor states given
 * to this class.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The DropdownMenu body for a chat list entry: a first action, then either
 *  an unmute item or a "mute for" item, depending on the current mute state. */
class ChatMenuContent(
    private val item: ChatItem,
    private val engine: Engine,
    private val menu: MutableState<Boolean>,
    private val muteFor: MutableState<ChatItem?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The when is used as a value, so it must cover every ChatItem subtype; adding one needs a
        // branch here.
        val muted = when (item) {
            is ChatItem.C -> item.c.isMuted()
            is ChatItem.G -> item.g.isMuted()
        }
        // Keyed on item and engine, so the action is rebuilt only when one of them changes.
        val pinOnClick = remember(item, engine) { PinChatMenuAction(item, engine, menu) }
        DropdownMenuItem(
            text = { MenuItemLabel(item) },
            onClick = pinOnClick,
            leadingIcon = { ChatMenuIcon(Icon.Star) },
        )
        if (muted) {
            val unmuteOnClick = remember(item, engine) { UnmuteChatMenuAction(item, engine, menu) }
            DropdownMenuItem(
                text = { MenuItemLabel("Unmute") },
                onClick = unmuteOnClick,
                leadingIcon = { ChatMenuIcon(Icon.Speaker) },
            )
        } else {
            // Keyed on item alone, since this action takes muteFor instead of the engine.
            val muteForOnClick = remember(item) { MuteForMenuAction(item, menu, muteFor) }
            DropdownMenuItem(
                text = { MenuItemLabel("Mute for…") },
                onClick = muteForOnClick,
                leadingIcon = { ChatMenuIcon(Icon.Speaker) },
            )
        }
    }
}
