/*
 * Draws one tappable row for the contact at index in a lazy list, showing an avatar and then the
 * chat name. Tapping calls onPick with that contact and a null group.
 */
package pl.dalralor.szept

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ForwardContactRow(
    items: List<Contact>, index: Int,
    onPick: (Contact?, Group?) -> Unit, engine: Engine
) {
    // index must be within items, or this lookup throws.
    val c = items[index]
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable { onPick(c, null) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Contacts for which engine.isSelf holds get SelfAvatar, and all other contacts get a
        // name-based Avatar, both at size 32.
        if (engine.isSelf(c)) SelfAvatar(32) else Avatar(c.name, 32)
        Spacer(Modifier.width(10.dp))
        // chatName builds the label from both engine and the contact.
        Text(chatName(engine, c))
    }
}
