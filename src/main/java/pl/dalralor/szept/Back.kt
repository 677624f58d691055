package pl.dalralor.szept

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.vector.ImageVector

/** The back arrow of the top bars; mirrored in right-to-left layouts. */
val Back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
