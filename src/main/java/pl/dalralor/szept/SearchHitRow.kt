/*
 * Draws one search result as a tappable card. The group, contact and sender names are looked up in
 * the database and remembered per message, so they are fetched again only when m changes. A
 * message with a groupId counts as a group message. Otherwise it is Note to Self when the contact
 * is us, and a 1:1 chat in every other case. That choice sets both the title and the avatar.
 */
package pl.dalralor.szept

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One message found by the search: the chat it is in (selfName for Note to Self), who wrote it and
 * its text.
 */
@Composable
fun SearchHitRow(engine: Engine, m: Message, selfName: String, onClick: () -> Unit) {
    // Because these are remembered by m, a rename made after the row first composes does not show
    // until the row gets a different message.
    val group = remember(m) { m.groupId?.let { engine.db.group(it) } }
    val contact = remember(m) { m.contactId?.let { engine.db.contact(it) } }
    // Only a message without a group can count as Note to Self.
    val self = m.groupId == null && engine.isSelf(m.contactId)
    // Fallbacks: a group with no stored row shows its raw id, and an unknown contact shows
    // contactId, or an empty string when that is null as well.
    val chat = when {
        m.groupId != null -> group?.name ?: m.groupId
        self -> selfName
        else -> contact?.name ?: m.contactId ?: ""
    }
    // In a group the sender is senderId; in a 1:1 chat it is the contact.
    val sender = if (m.isMine) stringResource(R.string.you)
        else remember(m) { (m.senderId ?: m.contactId)?.let { engine.db.contact(it)?.name ?: it } ?: "" }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Sowa.card).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cases are tested in the same order as for chat, so the avatar always matches the
        // title; a 1:1 avatar is drawn from the chat name.
        when {
            m.groupId != null -> GroupAvatar(36)
            self -> SelfAvatar(36)
            else -> Avatar(chat, 36)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(chat, color = Sowa.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For example, our own message "hi" shows as "You: hi", cut to two lines with an
            // ellipsis.
            Text("$sender: ${m.text}", color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
