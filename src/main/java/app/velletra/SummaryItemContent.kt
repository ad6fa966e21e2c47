/*
 * Draws one item of a trip summary's per-tag list: the tag and its formatted amount on a row, then
 * a bar for that amount's share of the total.
 */
package app.velletra

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velletra.engine.TripSummary

internal class SummaryItemContent(private val summary: TripSummary) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within byTag, so the list's item count has to match its size.
        val (t, v) = summary.byTag[i]
        Column(Modifier.padding(vertical = 8.dp).enter(i + 1)) {
            Row { Text(t, Modifier.weight(1f)); Text(inr(v), fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(5.dp))
            // Fraction is v over total, e.g. 250 of 1000 fills a quarter.
            LinearProgressIndicator({ (v / summary.total).toFloat() }, Modifier.fillMaxWidth().height(5.dp), ChartColors.series(i))
        }
    }
}
