/*
 * Fills a button row with a delete icon, a small gap and a label whose text depends on the self
 * flag.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class DeleteButtonContent(private val self: Boolean) {
    /**
     * Declared as a RowScope extension, so Content can only be called inside a Row-like scope such
     * as a button's content lambda.
     */
    @Composable
    fun RowScope.Content() {
        // The icon has no content description; the label next to it carries the meaning.
        Icon(Icons.Default.Delete, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(
                if (self) R.string.clear_notes else R.string.delete_chat_contact
            )
        )
    }
}
