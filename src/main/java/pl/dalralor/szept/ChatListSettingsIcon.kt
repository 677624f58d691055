/*
 * Renders a settings icon button that navigates to the "settings" route. Its content description
 * reuses the settings title string.
 */
package pl.dalralor.szept

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

class ChatListSettingsIcon(private val nav: NavHostController) {
    @Composable
    operator fun invoke() {
        // The click navigates straight to "settings", with no back-stack options, so repeated taps
        // can push duplicate entries.
        IconButton(onClick = { nav.navigate("settings") }) {
            Icon(
                imageVector = Icons.Rounded.Settings,
                contentDescription = stringResource(R.string.settings_title)
            )
        }
    }
}
