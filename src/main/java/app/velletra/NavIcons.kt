/*
 * Draws small line-art navigation icons on a Compose Canvas, picking the shape from an integer
 * kind. Every coordinate is a 24-grid value multiplied by one scale factor, so each shape fits
 * whatever square size the caller passes.
 */
package app.velletra

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Simple line icons drawn on a 24-unit grid.
// kind: 0 house, 1 card, 2 chat bubble with plus, 3 bar chart, anything else menu lines.
@Composable
fun NavIcon(kind: Int, color: Color, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // Width is split into 24 units, so a 24.dp icon at density 2 is 48px wide, u is 2px, and
        // grid point 12 lands at the 24px centre; only width is read because Modifier.size makes
        // the canvas square.
        val u = this.size.width / 24f
        // This stroke is for the paths and the rounded rect; its 1.8-unit width scales with the
        // icon, and the drawLine calls repeat that width and cap themselves because they take no
        // Stroke.
        val st = Stroke(width = 1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            0 -> {
                drawPath(Path().apply {
                    moveTo(3f * u, 11f * u); lineTo(12f * u, 3.5f * u); lineTo(21f * u, 11f * u)
                    // Walls start a new subpath at y 9.5, under the roof line, so walls and roof
                    // stay separate open strokes.
                    moveTo(5.5f * u, 9.5f * u); lineTo(5.5f * u, 20f * u); lineTo(18.5f * u, 20f * u); lineTo(18.5f * u, 9.5f * u)
                }, color, style = st)
                // door
                drawLine(color, Offset(10f * u, 20f * u), Offset(10f * u, 14.5f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                // The door is two posts at x 10 and 14, with no top bar drawn.
                drawLine(color, Offset(14f * u, 20f * u), Offset(14f * u, 14.5f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
            }
            1 -> {
                // The card spans x 2.5 to 21.5 and y 5 to 19, so the stripe below runs exactly
                // edge to edge.
                drawRoundRect(color, topLeft = Offset(2.5f * u, 5f * u), size = Size(19f * u, 14f * u), cornerRadius = CornerRadius(3f * u), style = st)
                drawLine(color, Offset(2.5f * u, 10f * u), Offset(21.5f * u, 10f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                drawLine(color, Offset(6f * u, 15f * u), Offset(10f * u, 15f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
            }
            2 -> {
                drawPath(Path().apply {
                    // Each quadratic uses the square corner as its control point, rounding every
                    // bubble corner over 2 units.
                    moveTo(5f * u, 4.5f * u); lineTo(19f * u, 4.5f * u); quadraticBezierTo(21f * u, 4.5f * u, 21f * u, 6.5f * u)
                    lineTo(21f * u, 14f * u); quadraticBezierTo(21f * u, 16f * u, 19f * u, 16f * u); lineTo(11f * u, 16f * u)
                    // The tail drops from (11,16) to (7,20) and back up to (7,16) before the
                    // outline continues left.
                    lineTo(7f * u, 20f * u); lineTo(7f * u, 16f * u); lineTo(5f * u, 16f * u)
                    quadraticBezierTo(3f * u, 16f * u, 3f * u, 14f * u); lineTo(3f * u, 6.5f * u); quadraticBezierTo(3f * u, 4.5f * u, 5f * u, 4.5f * u); close()
                }, color, style = st)
                // plus sign inside the bubble
                drawLine(color, Offset(12f * u, 7.5f * u), Offset(12f * u, 13f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                drawLine(color, Offset(9.3f * u, 10.2f * u), Offset(14.7f * u, 10.2f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
            }
            3 -> {
                // Bars are wider at 2.4 units and share the y 20 baseline, rising 8, 15 and 11
                // units.
                drawLine(color, Offset(6f * u, 20f * u), Offset(6f * u, 12f * u), strokeWidth = 2.4f * u, cap = StrokeCap.Round)
                drawLine(color, Offset(12f * u, 20f * u), Offset(12f * u, 5f * u), strokeWidth = 2.4f * u, cap = StrokeCap.Round)
                drawLine(color, Offset(18f * u, 20f * u), Offset(18f * u, 9f * u), strokeWidth = 2.4f * u, cap = StrokeCap.Round)
            }
            else -> {
                drawLine(color, Offset(4f * u, 7f * u), Offset(20f * u, 7f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                // The middle line ends at x 16, shorter than the outer two.
                drawLine(color, Offset(4f * u, 12f * u), Offset(16f * u, 12f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
                drawLine(color, Offset(4f * u, 17f * u), Offset(20f * u, 17f * u), strokeWidth = 1.8f * u, cap = StrokeCap.Round)
            }
        }
    }
}
