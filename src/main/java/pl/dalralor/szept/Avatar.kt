package pl.dalralor.szept

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Circle with up to two initials of the name (first letters of the first two words). */
@Composable
fun Avatar(name: String, sizeDp: Int) {
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    AvatarCircle(sizeDp, Sowa.action) {
        // The text scales with the circle: 40% of its diameter.
        Text(initials, color = Sowa.ink, fontWeight = FontWeight.SemiBold, fontSize = (sizeDp * 0.4f).sp)
    }
}

/** Avatar of Note to Self: a bookmark in a circle. */
@Composable
fun SelfAvatar(sizeDp: Int) = IconAvatar(sizeDp, Icons.Filled.Bookmark, Sowa.userBubble)

/** Avatar of a group chat: a group icon in a circle. */
@Composable
fun GroupAvatar(sizeDp: Int) = IconAvatar(sizeDp, Icons.Filled.Group, Brush.linearGradient(listOf(Sowa.glow, Sowa.violet)))

@Composable
private fun IconAvatar(sizeDp: Int, icon: ImageVector, bg: Brush) = AvatarCircle(sizeDp, bg) {
    Icon(icon, contentDescription = null, tint = Sowa.ink, modifier = Modifier.size((sizeDp * 0.55f).dp))
}

@Composable
private fun AvatarCircle(sizeDp: Int, bg: Brush, content: @Composable () -> Unit) {
    Box(Modifier.size(sizeDp.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) { content() }
}
