/*
 * Renders the summary card for one group: the money left in the shared pool beside the trip's
 * total spend, a budget bar when the group has a cap, a line on who holds the pool, and a button
 * that starts a pool entry. All figures arrive precomputed through the constructor, and the only
 * state this code changes is the shared draft.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velletra.engine.Group

/**
 * Holds already-computed totals so Content only formats them; draft is a state holder passed in by
 * the caller, and the button writes a new Draft into it.
 */
internal class GroupDetailCardContent(
    val group: Group,
    val total: Double,
    val inPool: Double,
    val spent: Double,
    val draft: MutableState<Draft?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column or other
     * ColumnScope content.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Muted("Left in the pool")
                    // This goes negative when more was paid from the pool than put in; 5000 in and
                    // 6200 spent leaves -1200, shown in BadColor.
                    val left = inPool - spent
                    Text(
                        inr(countUp(left)),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (left < 0) BadColor else MaterialTheme.colorScheme.primary,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Muted("Trip spend")
                    Text(inr(total), fontWeight = FontWeight.SemiBold)
                }
            }
            // Budget progress (hidden when no cap is set)
            if (group.budget > 0) {
                // Strictly greater, so spending exactly the budget still counts as within it.
                val over = total > group.budget
                // The fraction is total over budget, so 800 of 1000 gives 0.8; the budget > 0
                // check above keeps this from dividing by zero.
                LinearProgressIndicator(
                    progress = { (total / group.budget).toFloat() },
                    color = if (over) BadColor else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                )
                // With total 1200 and budget 1000 the suffix reads over by the formatted 200;
                // otherwise it is empty.
                Muted("${inr(total)} of the ${inr(group.budget)} budget" +
                    if (over) ", over by ${inr(total - group.budget)}" else "")
            }
            // When nameOf returns "You" for the keeper it is lowercased because it sits
            // mid-sentence; other names are shown as returned.
            Muted("${inr(inPool)} put in · ${inr(spent)} paid from it · " +
                "held by ${group.nameOf(group.keeper).let { if (it == "You") "you" else it }}")
            // Opens a new entry that adds the current user's money to the pool
            OutlinedButton(
                onClick = { draft.value = Draft("Into the pool", payer = group.meId, pool = true) },
            ) { Text("Add to the pool") }
        }
    }
}
