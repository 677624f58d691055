/*
 * Top-bar back arrow for settings that pops the navigation back stack when tapped.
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

internal class SettingsBackButton(private val nav: NavHostController) {
    @Composable
    operator fun invoke() {
        // Remembered per controller, so the same click lambda survives recomposition. The explicit
        // Unit type lets the lambda drop the Boolean that popBackStack returns.
        val onClick: () -> Unit = remember(nav) { { nav.popBackStack() } }
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.go_back))
        }
    }
}
