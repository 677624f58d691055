/*
 * Lays out a strip with an icon, two lines of text and a close button. The caller decides what the
 * banner is about and what closing it does.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Banner above the composer (reply or edit): icon, title, one line of [body] and a close button. */
@Composable
fun ComposerHint(icon: ImageVector, title: String, body: String, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the title next to it says what
        // the banner is.
        Icon(icon, null, tint = Sowa.cyan, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the texts all the width left over by the icon and the button. A long
        // body is cut with an ellipsis and never pushes the close button off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Sowa.cyan, style = MaterialTheme.typography.labelMedium)
            Text(body, color = Sowa.textMuted, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // This only calls onClose; clearing the reply or edit state is up to the caller.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, stringResource(R.string.cancel), tint = Sowa.textMuted)
        }
    }
}
