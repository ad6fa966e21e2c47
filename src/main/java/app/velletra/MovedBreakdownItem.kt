package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * What moved between your own accounts this month, split by kind. A nothing-moved month shows one
 * quiet line rather than an empty section.
 */
class MovedBreakdownItem(
    private val settings: Settings,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only positive totals survive the filter, so zero or negative amounts get no row;
            // forcing card bills to 0.0 on the bill basis drops that row too.
            val rows = listOf(
                "Moved between your accounts" to Store.movedTotal("OWN"),
                "Taken back from your pot" to Store.movedTotal("POT_OUT"),
                "Put into your pot" to Store.movedTotal("SET_ASIDE"),
                // Card bills are listed here only when not on the bill basis.
                "Card bills paid" to if (Store.billBasis()) 0.0 else Store.movedTotal("CARD_BILL"),
                "Wallet top-ups" to Store.movedTotal("WALLET"),
            ).filter { it.second > 0 }
            // Checked after filtering, so a month with every total at zero or below still shows
            // the one quiet line.
            if (rows.isEmpty()) Muted("Nothing moved this month.", Modifier, 15)
            rows.forEach { (label, v) -> ListRow(label, right = inr(v)) }
            // Explains why card bills are not part of Spent.
            if (!Store.billBasis() && Store.movedTotal("CARD_BILL") > 0) {
                Muted(
                    "A card bill pays for purchases that were already counted when you swiped, " +
                        "so it is not added to Spent.",
                    Modifier.padding(top = 6.dp),
                )
            }
            // The amounts set by you show even when nothing moved, only when above zero.
            if (settings.jupiterPot > 0) ListRow("Jupiter pot (set by you)", right = inr(settings.jupiterPot))
            if (settings.upiLite > 0) ListRow("UPI Lite wallet (set by you)", right = inr(settings.upiLite))
        }
    }
}
