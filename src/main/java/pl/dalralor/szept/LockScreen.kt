/*
 * Draws a full-screen cover with the logo, a prompt and an unlock button; what unlocking does is
 * left to onUnlock.
 */
package pl.dalralor.szept

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Opaque cover shown over the app while it is locked. It swallows touches, so nothing under it can
 * be used; the button asks for authentication again.
 */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    // A clickable with a no-op handler and no indication takes in taps without a ripple. Its
    // interaction source is remembered, so it persists across recompositions.
    Box(
        Modifier.fillMaxSize().background(Sowa.ground)
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Logo(96)
            Text(stringResource(R.string.unlock_prompt), style = MaterialTheme.typography.titleMedium, color = Sowa.ink)
            // Each press calls onUnlock, and the cover stays until the caller stops showing it.
            Button(onClick = onUnlock) { Text(stringResource(R.string.unlock)) }
        }
    }
}
