package pl.dalralor.szept

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

/** The app's owl ("sowa"), drawn: a round head with two ear tufts, two big eyes and a beak. */
@Composable
fun Logo(sizeDp: Int) {
    Canvas(Modifier.size(sizeDp.dp)) {
        val w = size.width
        val r = w * 0.42f
        val c = Offset(w / 2, w * 0.55f)
        // Ear tufts, then the head over them.
        val ears = Path().apply {
            moveTo(w * 0.16f, w * 0.05f); lineTo(w * 0.42f, w * 0.22f); lineTo(w * 0.2f, w * 0.4f); close()
            moveTo(w * 0.84f, w * 0.05f); lineTo(w * 0.58f, w * 0.22f); lineTo(w * 0.8f, w * 0.4f); close()
        }
        drawPath(ears, Sowa.action)
        drawCircle(Sowa.action, r, c)
        // Eyes: light rings with dark pupils.
        for (dx in listOf(-0.18f, 0.18f)) {
            val e = Offset(w / 2 + w * dx, w * 0.5f)
            drawCircle(Sowa.ink, w * 0.14f, e)
            drawCircle(Sowa.ground, w * 0.07f, e)
        }
        val beak = Path().apply {
            moveTo(w * 0.45f, w * 0.64f); lineTo(w * 0.55f, w * 0.64f); lineTo(w / 2, w * 0.76f); close()
        }
        drawPath(beak, Sowa.warn)
    }
}
