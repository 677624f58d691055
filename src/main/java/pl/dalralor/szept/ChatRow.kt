/*
 * Renders one entry of the chat list from a ChatItem, which is either a contact (C) or a group
 * (G). The kind decides the avatar and where the last message, unread count and muted flag are
 * read from. Whether the menu is shown is local state that both the long press and the "more"
 * button turn on. The muteFor state is handed down to the menu content, so a chat chosen there can
 * be taken up outside this row.
 */
package pl.dalralor.szept

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One chat of the list: avatar, name, last message, unread count, pinned and muted marks. A click
 * opens the chat; a long press or the "more" button opens the pin/mute menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(engine: Engine, ci: ChatItem, muteFor: MutableState<ChatItem?>, onClick: () -> Unit) {
    // Local to this row. Both the long press and the "more" button set it true, and the dropdown's
    // dismiss sets it false.
    val menu = remember { mutableStateOf(false) }
    // ChatItems are rebuilt on every database change, so the last message is read again then.
    val last = remember(ci) {
        // Contacts and groups look up their messages in different ways, so the query follows the
        // item's kind. A chat with no messages gives null, and the summary line is then left out.
        when (ci) {
            is ChatItem.C -> engine.db.lastMessage(ci.c.id)
            is ChatItem.G -> engine.db.lastMessageForGroup(ci.g.id)
        }
    }
    // A destructured pair: for a contact with 3 unread messages and muting on, this gives unread =
    // 3 and muted = true.
    val (unread, muted) = when (ci) {
        is ChatItem.C -> ci.c.unread to ci.c.isMuted()
        is ChatItem.G -> ci.g.unread to ci.g.isMuted()
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Sowa.card)
            .combinedClickable(onClick = onClick, onLongClick = { menu.value = true })
            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Groups are checked first, then our own contact gets the self avatar, and every other
        // contact gets an avatar built from its name.
        when {
            ci is ChatItem.G -> GroupAvatar(44)
            ci is ChatItem.C && engine.isSelf(ci.c) -> SelfAvatar(44)
            else -> Avatar(ci.name, 44)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false a short name takes only its own width, so the pin and mute
                // marks sit right after it; a long name is still cut with an ellipsis.
                Text(ci.name, Modifier.weight(1f, fill = false), color = Sowa.ink, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (ci.pinned) Box(Modifier.padding(start = 6.dp).size(16.dp)) { PinnedIcon() }
                if (muted) Icon(Icons.Filled.NotificationsOff, stringResource(R.string.muted),
                    Modifier.padding(start = 6.dp).size(16.dp), tint = Sowa.textMuted)
            }
            if (last != null) Text(last.summary(), color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge is drawn only for a positive count, so zero shows nothing.
        if (unread > 0) Box(Modifier.padding(start = 8.dp).clip(CircleShape).background(Sowa.cyan).padding(horizontal = 7.dp, vertical = 2.dp)) {
            Text("$unread", color = Sowa.ground, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
        Box {
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.chat_menu), tint = Sowa.textMuted) }
            // ChatMenuContent gets the same menu and muteFor states this row holds. The result is
            // invoked with the DropdownMenu's column scope as receiver.
            DropdownMenu(menu.value, { menu.value = false }) { ChatMenuContent(ci, engine, menu, muteFor)(this) }
        }
    }
}
