/*
 * Maps the Sowa palette onto Material 3 colour roles so that stock Material components pick up the
 * app's colours without each caller setting them.
 */
package pl.dalralor.szept

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's MaterialTheme: always dark, built on the Sowa palette. */
@Composable
fun SzeptTheme(content: @Composable () -> Unit) {
    // All the low and high surface containers share Sowa.card, and only the highest steps up to
    // Sowa.border. Content on the cyan and magenta fills uses Sowa.ground, content on violet uses
    // Sowa.ink, and error content is plain black.
    val colors = darkColorScheme(
        primary = Sowa.cyan,
        onPrimary = Sowa.ground,
        primaryContainer = Sowa.violet,
        onPrimaryContainer = Sowa.ink,
        secondary = Sowa.violet,
        onSecondary = Sowa.ink,
        secondaryContainer = Sowa.border,
        onSecondaryContainer = Sowa.ink,
        tertiary = Sowa.magenta,
        onTertiary = Sowa.ground,
        background = Sowa.ground,
        onBackground = Sowa.ink,
        surface = Sowa.ground,
        onSurface = Sowa.ink,
        surfaceVariant = Sowa.card,
        onSurfaceVariant = Sowa.textMuted,
        surfaceContainer = Sowa.card,
        surfaceContainerHigh = Sowa.card,
        surfaceContainerHighest = Sowa.border,
        surfaceContainerLow = Sowa.card,
        outline = Sowa.textMuted,
        error = Sowa.warn,
        onError = Color.Black,
    )
    MaterialTheme(colorScheme = colors, content = content)
}
