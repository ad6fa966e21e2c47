package app.velletra

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Fixed categorical palette for chart series, with light and dark variants.
object ChartColors {
    val light = listOf(
        Color(0xFF4F7CAC), Color(0xFF2E9E73), Color(0xFFC98A1B),
        Color(0xFFC2566B), Color(0xFF7A62B8), Color(0xFF2A9AA0)
    )
    val dark = listOf(
        Color(0xFF7FA6D6), Color(0xFF4CC38A), Color(0xFFE2A03F),
        Color(0xFFE88B9C), Color(0xFFA793DB), Color(0xFF5CC4C9)
    )
    /**
     * The index wraps every 6, so series 6 reuses colour 0. Both lists must keep the same length
     * and order so a series keeps its hue across themes.
     */
    @Composable fun series(i: Int): Color = (if (useDark()) dark else light)[i % 6]
}
