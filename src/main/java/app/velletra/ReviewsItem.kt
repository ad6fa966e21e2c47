/*
 * Builds the "needs you" row in a lazy list item from up to two NeedTile tiles. The tag tile calls
 * the caller's goTag, while the review tile only sets the shared showReviewState flag, leaving the
 * caller to react. Tile amounts come from Store.untaggedAmount() and from summing every review's
 * transactions.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The needs-you row: up to two tiles, one for untagged transactions and one
// for open review questions. Empty tiles don't render.
@Composable
fun LazyItemScope.NeedsYouRow(
    pendingTag: Int,
    goTag: () -> Unit,
    reviews: List<Triple<String, String, List<Txn>>>,
    showReviewState: MutableState<Boolean>,
) {
    // Delegating to the caller's MutableState means the click below writes the flag the caller
    // reads.
    var showReview by showReviewState
    Row(
        Modifier.padding(top = 12.dp).enter(4),
        Arrangement.spacedBy(10.dp),
        Alignment.Top,
    ) {
        // A count of zero or less skips this tile, so any review tile then takes the full width,
        // since weight splits only among present tiles.
        if (pendingTag > 0) NeedTile(
            value = "$pendingTag",
            label = "to tag",
            amount = "${inr(Store.untaggedAmount())} waiting",
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
            onClick = goTag,
        )
        if (reviews.isNotEmpty()) {
            val n = reviews.size
            // Only an exact count of 1 gets the singular form.
            val questions = if (n == 1) "1 question" else "$n questions"
            // Ignores the two strings and adds every Txn amount in each triple's list, e.g. [100,
            // 50] and [200] give 350.
            val total = reviews.sumOf { (_, _, ds) -> ds.sumOf { it.amount } }
            // The remembered lambda stays the same object across recompositions and writes through
            // to showReviewState.
            NeedTile(
                value = "?",
                label = questions,
                amount = "${inr(total)} not counted yet",
                color = WarnColor,
                modifier = Modifier.weight(1f),
                onClick = remember { { showReview = true } },
            )
        }
    }
}

/** One needs-you tile: a big coloured figure, what it counts, and the money behind it. */
@Composable
fun NeedTile(value: String, label: String, amount: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before the background so the fill takes the rounded shape, and springClick
    // sits outside the 16dp padding.
    Column(
        modifier.clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .springClick(onClick).padding(16.dp),
    ) {
        Text(value, color = color, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(label, fontWeight = FontWeight.SemiBold)
        Muted(amount)
    }
}
