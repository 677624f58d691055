/*
 * A single composable icon button showing the Back icon, with its accessibility label taken from
 * the card_back string resource.
 */
package pl.dalralor.szept

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

/** Back arrow that pops the navigation stack. */
@Composable
internal fun ContactInfoBackButton(nav: NavHostController) {
    // The Boolean returned by popBackStack is discarded, so a tap with nothing left to pop has no
    // effect here.
    IconButton({ nav.popBackStack() }) { Icon(Back, stringResource(R.string.card_back)) }
}
