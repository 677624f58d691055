/*
 * Draws the Material filled push-pin icon in Compose, called as PinnedIcon() through the invoke
 * operator.
 */
package pl.dalralor.szept

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object PinnedIcon {
    @Composable
    operator fun invoke() {
        // A null content description makes accessibility services treat the icon as decorative.
        Icon(
            imageVector = Icons.Default.PushPin,
            contentDescription = null,
        )
    }
}
