/*
 * Renders a salary summary: a headline of salary left after net spend, a percentage caption, and a
 * thin bar with one coloured segment per category that has spent something, sized by its share of
 * the salary and capped so the segments never overflow the bar.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Salary summary with a segmented budget bar (each category's share of the salary).
 * Only categories with spend are shown.
 */
class HomeScreenSalaryItem(
    private val settings: Settings,
    private val net: Double,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val sal = settings.salary
        // Zero-spend categories are dropped, so the bar's colour index counts only categories with
        // spend.
        val segs = Store.CATS.map { Store.catSpent(it) }.filter { it > 0.0 }
        Column {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
                // Clamped at zero, so overspending shows nothing left rather than a negative
                // amount.
                Text(inr((sal - net).coerceAtLeast(0.0)) + " left",
                    fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Muted("${pctText(Store.salaryLeftFrac())} of ${inr(sal)}", Modifier, 14)
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.outlineVariant)) {
                // Running total of the bar already filled, as a fraction of the salary.
                var acc = 0.0
                // With a salary of 50000 and spends of 20000 and 40000, the first segment gets
                // 0.4, the second is capped from 0.8 to 0.6, and acc reaches 1.0.
                segs.forEachIndexed { idx, v ->
                    val w = (v / sal).coerceAtMost(1.0 - acc).coerceAtLeast(0.0)
                    // Slivers below this size are skipped and do not add to acc.
                    if (w > 0.0005) {
                        Box(
                            Modifier
                                .weight(w.toFloat())
                                .fillMaxHeight()
                                .background(ChartColors.series(idx)),
                        )
                        // The trailing spacer takes what acc leaves, floored above zero because
                        // Compose rejects a zero weight.
                        acc += w
                    }
                }
                // remainder = left over
                Spacer(Modifier.weight((1.0 - acc).coerceAtLeast(0.0001).toFloat()))
            }
        }
    }
}
