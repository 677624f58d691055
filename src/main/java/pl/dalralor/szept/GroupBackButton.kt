/*
 * Shows a back-arrow icon button that pops the given controller's navigation back stack when
 * tapped.
 */
package pl.dalralor.szept

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

class GroupBackButton(private val nav: NavHostController) {
    @Composable
    fun Content() {
        // Remembering with nav as the key keeps the same onClick instance across recompositions
        // until the controller changes.
        val navigateBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        IconButton(onClick = navigateBack) {
            // The auto-mirrored arrow flips in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.card_back)
            )
        }
    }
}
