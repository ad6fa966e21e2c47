/*
 * Renders a child's pocket-money card into the enclosing column: the plan's allowance and whether
 * it repeats weekly or monthly, the amount left, a spent-versus-allowance bar, the cycle start and
 * next due date, up to four tag totals and two action buttons. Overspending turns both the amount
 * and the bar to the bad color. One button sends a report unless a name is still needed. The other
 * shares a request to the parent for more money.
 */
package app.velletra

import android.content.Context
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.engine.KidReport
import app.velletra.engine.Pocket
import app.velletra.engine.PocketPlan
import app.velletra.engine.Upi

@Composable
internal fun ColumnScope.FamilyPageSpendingContent(
    plan: PocketPlan,
    report: KidReport,
    today: Long,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Muted("Pocket money · ${inr(plan.pocket)} every ${if (plan.weekly) "week" else "month"}")
        // Positive only when spending passes the allowance; for example pocket 500 and spent 620
        // give 120, and the left amount becomes -120.
        val over = report.spent - plan.pocket
        Text(
            "${inr(countUp(plan.pocket - report.spent))} left",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = if (over > 0) BadColor else OkColor,
        )
        // The progress lambda is rebuilt only when plan or report changes, and returns 0 for a
        // zero allowance instead of dividing by it.
        val progressValue = remember(plan, report) {
            {
                if (plan.pocket > 0) (report.spent / plan.pocket).toFloat() else 0f
            }
        }

        LinearProgressIndicator(
            progress = progressValue,
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp),
            color = if (over > 0) BadColor else MaterialTheme.colorScheme.primary,
        )

        // The next due date is computed from today, the plan's start day and the weekly flag.
        Muted(
            "Spent ${inr(report.spent)} since ${dayLabel(report.cycleStart)} " +
                "· next money ${dayLabel(Pocket.nextDue(plan.weekly, plan.startDay, today))}"
        )

        // Only the first four entries are shown, in the order the report lists them.
        report.byTag.take(4).forEach { (tag, amount) ->
            Row(verticalAlignment = Alignment.Top) {
                Muted(tag, modifier = Modifier.weight(1f))
                Muted(inr(amount))
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val sendReportAction = remember(context) {
                {
                    // The report is sent only when needName says no name is missing.
                    if (!needName(context)) Together.sendReport(context)
                }
            }

            Button(
                onClick = sendReportAction,
                modifier = Modifier.weight(1f),
            ) {
                FamilyPageButtonContent(plan = plan)
            }

            // The message greets the parent by the text before the first space, or the whole name
            // if there is none. Together.myUpi is read at click time and is appended only when
            // Upi.valid accepts it.
            val askForMoreAction = remember(context, plan, report) {
                {
                    Together.shareText(
                        context,
                        "Hi ${plan.parent.substringBefore(' ')}, I have ${inr(plan.pocket - report.spent)} " +
                            "of my pocket money left. Could I have a little more?" +
                            if (Upi.valid(Together.myUpi)) " My UPI: ${Together.myUpi}" else "",
                        "Ask for more",
                    )
                }
            }

            OutlinedButton(
                onClick = askForMoreAction,
                modifier = Modifier.weight(1f),
            ) {
                Text("Ask for more", textAlign = TextAlign.Center)
            }
        }
    }
}
