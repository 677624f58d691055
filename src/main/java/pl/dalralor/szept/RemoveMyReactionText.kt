/*
 * Shows the remove_my_reaction string resource with mine passed as its format argument, inside a
 * row.
 */
package pl.dalralor.szept

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.RemoveMyReactionText(mine: String) {
    Text(stringResource(R.string.remove_my_reaction, mine))
}
