/*
 * Draws one tappable row of a lazy list for the group at a given index, showing an avatar, a gap
 * and the group's name, with a click handler built from the pick callback and that group.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class ForwardGroupRow(
    private val items: List<Group>,
    private val onPick: (Contact?, Group?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val g = items[index]
        // Keyed on the callback and the group, so the click handler is rebuilt only when one of
        // them changes rather than on every recomposition.
        val pick = remember(onPick, g) { GroupPickClick(onPick, g) }
        // Clipping before clickable keeps the ripple inside the rounded corners, and padding after
        // clickable leaves the padded area tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = pick)
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            GroupAvatar(32)
            Spacer(Modifier.width(10.dp))
            Text(g.name)
        }
    }
}
