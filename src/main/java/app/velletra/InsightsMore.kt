/*
 * Builds the extra sections of the Insights list, each as lazy-list items. Rows and periods are
 * read once from Agents, passed to the matching Insights calculation, and rendered with shared row
 * widgets. Sections with nothing to show either give a hint or are left out entirely. Only the
 * budget block changes stored data, writing Store.catLimits or Store.settings and then calling
 * Store.save.
 */
package app.velletra

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.InRow
import app.velletra.engine.Insights
import app.velletra.engine.Period
import app.velletra.engine.rupees

// Extra lists for the Insights screen: spend per account and per tag, recurring
// charges, suspected duplicates and refunds, people paid, and starting budgets.

private fun arrow(now: Double, prev: Double): String = when {
    // Percent change is measured against prev, so 1000 then 1200 gives "+20%" and 1000 then 800
    // gives "−20%". Checking prev > 0 first avoids dividing by zero, and when both values are zero
    // nothing is shown.
    prev <= 0 && now > 0 -> "new"
    prev > 0 -> (if (now >= prev) "+" else "−") + Math.round(kotlin.math.abs(now - prev) / prev * 100) + "%"
    else -> ""
}

fun LazyListScope.moreInsights() {
    val rows = Agents.rows()
    // The rows(true) set feeds recurring charges, duplicates, refunds and people. The plain rows
    // feed the per-period tables, budgets and salary.
    val swipeRows = Agents.rows(true)
    val periods = Agents.periods()

    item { SectionTitle("Where it goes") }
    item {
        // Rows with a blank account are grouped under "Cash".
        val byAccount = Insights.perPeriod(rows, periods) { r -> if (r.acct.isBlank()) "Cash" else r.acct }
        Column {
            Row(Modifier.fillMaxWidth()) {
                // This spacer has the same 1.6 weight as the name column, so the period headers
                // line up above the amounts.
                Spacer(Modifier.weight(1.6f))
                periods.reversed().forEach { p ->
                    Muted(p.label, size = 12, modifier = Modifier.weight(1f))
                }
            }
            // Only the first 8 accounts are shown, in the map's own order.
            byAccount.entries.take(8).forEach { (acct, vals) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(acct, Modifier.weight(1.6f), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    // Values are reversed the same way as the headers, which keeps each amount
                    // under its own period label.
                    vals.reversed().forEach { v ->
                        Text(if (v > 0) rupees(v) else "–", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (byAccount.isEmpty()) Muted("Nothing yet.", size = 15)
        }
    }
    item { SectionTitle("Routine spend") }
    item {
        val byRoutine = Insights.perPeriod(rows, periods) { it.tag ?: "Untagged" }
        // Amounts are looked up by each period's index, so vals must follow the order of periods.
        Column { byRoutine.entries.take(10).forEach { (name, vals) ->
            ListRow(name, periods.reversed().joinToString(" · ") { rupees(vals[periods.indexOf(it)]) }, arrow(vals[0], vals.getOrElse(1) { 0.0 }))
        }
            if (byRoutine.isEmpty()) Muted("Nothing yet.", size = 15)
        }
    }
    item { SectionTitle("Recurring charges") }
    val subs = Insights.subscriptions(swipeRows)
    if (subs.isEmpty()) {
        item { Muted("Add at least three messages from one sender about twice a month or more and they appear here.") }
    } else {
        item {
            Muted("About ${rupees(subs.sumOf { it.yearly })} a year in total.", Modifier.padding(bottom = 4.dp), size = 14)
        }
        // One row per detected charge, showing its monthly amount.
        items(subs.size) { i ->
            val s = subs[i]
            ListRow(s.merchant, "Seen ${s.count} times \u00b7 next around ${shortDate(s.nextDue)}", "${rupees(s.amount)} /mo")
        }
    }
    val dups = Insights.duplicates(swipeRows)
    if (dups.isNotEmpty()) {
        item { SectionTitle("Possible duplicates") }
        items(dups.size) { i ->
            val d = dups[i]
            ListRow(d.merchant, "Twice within 10 minutes on ${shortDate(d.second)}", rupees(d.amount))
        }
    }
    val refunds = Insights.refundMatches(swipeRows)
    if (refunds.isNotEmpty()) {
        item { SectionTitle("Refunds") }
        items(refunds.size) { i ->
            val pair = refunds[i]
            ListRow(
                pair.refund.merchant,
                pair.purchase?.let { "${if (pair.full) "Full refund of" else "Part refund of"} ${rupees(it.amount)} on ${shortDate(it.time)}" }
                    ?: "No matching purchase found",
                "+${rupees(pair.refund.amount)}", OkColor)
        }
    }
    item { SectionTitle("People you pay") }
    val people = Insights.people(swipeRows)
    if (people.isEmpty()) {
        item { Muted("UPI payments to individuals come together here.") }
    } else {
        item { Muted("Payments to individuals.", size = 13) }
        // The item count is capped at 12, so i never goes past the people that are shown.
        items(people.take(12).size) { i ->
            val p = people[i]
            ListRow(p.name, "${p.count} payment${if (p.count == 1) "" else "s"} \u00b7 last ${shortDate(p.last)}", rupees(p.total))
        }
    }
    item { SectionTitle("Starting budgets") }
    item { BudgetIdeas(rows, periods) }
}

/** Budget suggestions from recent spending, with a button that writes them to
 *  Store.catLimits. Card bills are left out. Also offers a detected salary. */
@Composable
private fun BudgetIdeas(rows: List<InRow>, periods: List<Period>) {
    // Keyed on the row count only, so suggestions are recomputed when rows are added or removed
    // but not when rows change in place.
    val b = androidx.compose.runtime.remember(rows.size) {
        Insights.budgets(rows, periods).filterKeys { it != "Card bills" }
    }
    // Once the limits are applied the button stays disabled until this composable leaves
    // composition.
    var done by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    Column {
        if (b.isEmpty()) Muted("Tag some payments and ideas will show here.", size = 15)
        else {
            Muted("Average of your last 3 months plus 10%.", size = 13)
            // Largest suggested limit first; each row compares the current limit (0 if none) with
            // the suggestion.
            b.entries.sortedByDescending { it.value }.forEach { (n, v) ->
                ListRow(n, "Now ${rupees(Store.catLimits[n] ?: 0.0)}", rupees(v))
            }
            // Every suggested category overwrites its existing limit, while limits for other
            // categories are kept.
            OutlinedButton(onClick = {
                b.forEach { (n, v) -> Store.catLimits[n] = v }
                Store.save()
                done = true
            }, modifier = Modifier.padding(top = 8.dp), enabled = !done) {
                Text(if (done) "Applied" else "Use these as my category limits", fontWeight = FontWeight.SemiBold)
            }
        }
        // Salary detection: the button only shows if it differs from what is set
        val sal = androidx.compose.runtime.remember(rows.size) { Insights.salary(rows) }
        if (sal != null) {
            Muted("Salary detected: about ${rupees(sal.amount)} around day ${sal.day} of the month.",
                Modifier.padding(top = 12.dp), size = 14)
            // Compares against the clamped day and rounded amount, the same values the button
            // writes, so the button hides after use. For example, day 30 is stored as 28 and
            // 45210.6 as 45211.
            if (Store.settings.salaryDay != sal.day.coerceIn(1, 28) || Store.settings.salary != Math.round(sal.amount).toDouble()) {
                OutlinedButton(onClick = {
                    Store.settings = Store.settings.copy(salary = Math.round(sal.amount).toDouble(), salaryDay = sal.day.coerceIn(1, 28))
                    Store.save()
                }, modifier = Modifier.padding(top = 6.dp)) { Text("Set as my salary and payday") }
            }
        }
    }
}
