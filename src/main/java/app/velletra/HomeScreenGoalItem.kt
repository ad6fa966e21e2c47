/*
 * Renders one goal from the shared list as a lazy-list row. The row shows the saved and target
 * amounts, a progress bar from Goals.pct, and the weekly amount from Goals.weekly with the
 * deadline date. Save only publishes the goal through saveTo, so whatever observes that state acts
 * on it. Delete edits the store directly and signals the change through pinRev.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.Goal
import app.velletra.engine.Goals
import java.time.LocalDate

// One goal row in the home list: name, progress, weekly figure, save and delete actions
internal
class HomeScreenGoalItem(
    private val goals: List<Goal>,
    private val saveTo: MutableState<Goal?>,
    private val pinRev: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within 0 until goals.size, or this lookup throws.
            val g = goals[index]

            Column(
               verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier =  Modifier.padding(vertical = 9.dp)
            ) {
                Row(Modifier.fillMaxWidth(),
                 verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    // The weight lets the name fill the leftover width, which pushes the amount
                    // text to the right edge.
                    Text(g.name, Modifier.weight(1f))
                    Text(
                        "${inr(g.saved)} of ${inr(g.target)}",
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { Goals.pct(g).toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                       .height(4.dp)
                )
            // The weekly figure is recomputed against today's date on every recomposition.
            // deadlineDay counts days since 1970-01-01, so 0 prints as 1970-01-01 in ISO form.
            Muted(
                "${inr(Goals.weekly(g, LocalDate.now()))} a week to reach it by ${
                    LocalDate.ofEpochDay(
                        g.deadlineDay
                    )
                }",
                Modifier.padding(top = 4.dp)
            )
            Row( verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
            ) {
                // Save sets saveTo to this goal.
                TextButton({ saveTo.value = g }) { Text("Save") }
                TextButton({
                    // drop the goal from the store, persist, and bump the revision to refresh the list
                    Agents.store.goals.removeAll { x -> x.id == g.id }; Agents.save(); pinRev.intValue++
                }) { Text("Delete") }
            }
        }
    }
}
