package pl.dalralor.szept

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.navigation.NavHostController

/** An icon button that pops the back stack. */
@Composable
internal fun NewGroupBackButton(nav: NavHostController) {
    // With no arguments this removes only the top back stack entry and returns false when nothing
    // was popped.
    // The arrow is a text glyph, so the button is labelled for accessibility separately.
    val back = stringResource(R.string.card_back)
    IconButton(onClick = { nav.popBackStack() }, modifier = Modifier.semantics { contentDescription = back }) {
        Text(
            text = "←",
            color = Sowa.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
