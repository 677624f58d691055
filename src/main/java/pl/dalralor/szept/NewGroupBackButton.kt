package pl.dalralor.szept

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/** An icon button that pops the back stack. */
@Composable
internal fun NewGroupBackButton(nav: NavHostController) {
    // With no arguments this removes only the top back stack entry and returns false when nothing
    // was popped.
    IconButton(onClick = { nav.popBackStack() }) {
        Text(
            text = "←",
            color = Sowa.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
