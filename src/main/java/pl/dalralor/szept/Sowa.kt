/*
 * Fixed color palette and three two-stop linear gradients built from it, shared app-wide through a
 * singleton object.
 */
package pl.dalralor.szept

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Sowa — paleta kolorów i tła.
 */
object Sowa {
    val ground = Color(0xFF0A0E2B)
    val groundAlt = Color(0xFF1B103C)
    val cyan = Color(0xFF5CE6FF)
    val magenta = Color(0xFFDA6CFF)
    val violet = Color(0xFF6B4DFF)
    val violetDeep = Color(0xFF9D4EFF)
    val glow = Color(0xFF142A4A)
    val card = Color(0xFF141A3E)          // panele / karty
    val border = Color(0xFF2C356E)
    val ink = Color(0xFFE8ECFF)           // primary text
    val textMuted = Color(0xFFA2ACDC)
    val ok = Color(0xFF4AE39E)
    val warn = Color(0xFFFFB04A)

    /**
     * With Compose's default start and end, each gradient runs from the first color at the
     * top-left to the second at the bottom-right.
     */
    val backdrop = Brush.linearGradient(listOf(ground, groundAlt))
    val userBubble = Brush.linearGradient(listOf(violet, violetDeep))
    val action = Brush.linearGradient(listOf(magenta, violet))
}
