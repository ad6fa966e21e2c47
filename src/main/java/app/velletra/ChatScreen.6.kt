package app.velletra

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Icons are drawn on a 24-unit grid scaled to the canvas width.
@Composable private fun MicIcon(c: Color) = Canvas(Modifier.size(20.dp)) {
    val u = size.width / 24f; val st = Stroke(1.8f * u, cap = StrokeCap.Round)
    // Corner radius 3 is half the 6-unit width, making round capsule ends.
    drawRoundRect(c, Offset(9 * u, 3 * u), Size(6 * u, 11 * u), cornerRadius = CornerRadius(3 * u), style = st)
    // Sweeping 180° from 0° runs through the bottom, leaving an open cradle whose lowest point, 5
    // + 13 = 18, meets the stem.
    drawArc(c, 0f, 180f, false, Offset(5 * u, 5 * u), Size(14 * u, 13 * u), style = st)
    drawLine(c, Offset(12 * u, 18 * u), Offset(12 * u, 21 * u), 1.8f * u, StrokeCap.Round)
}
@Composable private fun SendIcon(c: Color) = Canvas(Modifier.size(20.dp)) {
    val u = size.width / 24f
    // All three strokes end at (12, 5), so the arrow points up.
    drawLine(c, Offset(12 * u, 19 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
    drawLine(c, Offset(6 * u, 11 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
    drawLine(c, Offset(18 * u, 11 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
}
