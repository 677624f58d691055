package pl.dalralor.szept

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.runtime.Composable

/** Draws a chat menu icon. material3's Icon is named in full, as this package has its own Icon. */
@Composable
fun ChatMenuIcon(icon: Icon) {
    val image = when (icon) {
        Icon.Star -> Icons.Filled.PushPin
        Icon.Speaker -> Icons.AutoMirrored.Filled.VolumeOff
    }
    androidx.compose.material3.Icon(image, contentDescription = null)
}
