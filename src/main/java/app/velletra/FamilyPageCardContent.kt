/*
 * Lays out one kid's card as a column of up to four parts: a header row with avatar, name,
 * pocket-money amount and a Due/Paid badge, a due-date line, the phone report block, and a row of
 * action buttons. Whether money is due comes in through the due flag, and this code only picks
 * labels and colours from it and asks Pocket for the cycle dates. The pocket-money parts all
 * depend on kid.pocket being above zero, so a kid with no amount gets only the name, the report
 * and the send and edit buttons. The buttons do not change the kid themselves; they write the kid
 * into payFor or adding, which the caller holds.
 */
package app.velletra

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.engine.Kid
import app.velletra.engine.Pocket
import app.velletra.engine.Upi

/**
 * Card body for one kid on the family page: pocket-money status, the latest report
 * from their phone and the pay / send plan / edit actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.FamilyPageCardContent(
    kid: Kid,
    due: Boolean,
    t: Long,
    i: Int,
    ctx: Context,
    payFor: MutableState<Kid?>,
    adding: MutableState<Kid?>,
) {
    // The 6.dp spacing sits between the children that are drawn, so parts skipped by the
    // conditions below leave no gap.
    Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(kid.name, i, 38.dp)
            Spacer(androidx.compose.ui.Modifier.width(12.dp))
            Column(androidx.compose.ui.Modifier.weight(1f)) {
                Text(kid.name, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                // A pocket of zero or less reads as not set. Otherwise kid.weekly picks the period
                // word, so a weekly 200 shows the formatted 200 followed by " every week".
                Muted(
                    if (kid.pocket > 0) inr(kid.pocket) + " every " + if (kid.weekly) "week" else "month"
                    else "No pocket money set"
                )
            }
            if (kid.pocket > 0) {
                Text(
                    if (due) "Due" else "Paid",
                    color = if (due) WarnColor else OkColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
        // When due, the line dates back to the start of the current cycle. When paid, it looks
        // ahead to the next due day and adds the first entry of kid.paid as the last payment, and
        // a note beginning "sms:" marks that payment as seen in bank messages. An empty paid list
        // adds nothing.
        if (kid.pocket > 0) {
            Muted(
                if (due)
                    "Due since " + dayLabel(Pocket.cycleStart(kid.weekly, kid.startDay, t))
                else
                    "Next on " + dayLabel(Pocket.nextDue(kid.weekly, kid.startDay, t)) +
                        (kid.paid.firstOrNull()?.let {
                            " · last paid " + shortDate(it.time) +
                                (if (it.note.startsWith("sms:")) " (seen in your bank messages)" else "")
                        } ?: "")
            )
        }
        // The whole report block, hairline included, is skipped when the kid has no report.
        kid.report?.let { r ->
            Hairline()
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Spent " + inr(r.spent) + (if (r.pocket > 0) " of " + inr(r.pocket) else ""),
                    fontWeight = FontWeight.SemiBold,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )
                Muted("from their phone · " + shortDate(r.time))
            }
            // The guard keeps the division off a zero pocket. Progress is spent over pocket, so
            // overspending goes past 1 (600 of 500 gives 1.2), and the bar then switches to
            // BadColor.
            if (r.pocket > 0) {
                LinearProgressIndicator(
                    progress = { (r.spent / r.pocket).toFloat() },
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = if (r.spent > r.pocket) BadColor else MaterialTheme.colorScheme.primary
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each counter is drawn only when above zero, so a report with no unread,
                // cancelled or flagged items and no unused amount leaves this row empty.
                if (r.stats.totalUnread > 0) Muted("🔔 " + r.stats.totalUnread)
                if (r.stats.totalCancelled > 0) Text(
                    "✕ " + r.stats.totalCancelled,
                    color = BadColor,
                    fontSize = 13.sp
                )
                if (r.stats.totalFlagged > 0) Text(
                    "⚠ " + r.stats.totalFlagged,
                    color = WarnColor,
                    fontSize = 13.sp
                )
                // Any ".00" in the formatted amount is removed, so whole amounts show without
                // paise.
                r.stats.unused?.let { Muted("🎁 unused " + inr(it.amount).replace(".00", "")) }
            }
            // At most three entries of recent are listed, and each pair is read as a label on the
            // left and an amount on the right.
            r.recent.take(3).forEach { (m, v) ->
                Row(verticalAlignment = Alignment.Top) {
                    Muted(m, androidx.compose.ui.Modifier.weight(1f))
                    Muted(inr(v))
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (kid.pocket > 0) {
                // The handler is remembered per kid and context. It will not pay until kid.upi
                // passes Upi.valid and shows a short toast instead, and payFor is set only when
                // Together.pay returns true.
                val onPay = remember(kid, ctx) {
                    {
                        if (!Upi.valid(kid.upi)) Toast.makeText(
                            ctx,
                            "Add " + kid.name + "'s UPI ID first (Edit)",
                            Toast.LENGTH_SHORT
                        ).show()
                        else if (Together.pay(ctx, kid.upi, kid.name, kid.pocket, "Pocket money")) payFor.value = kid
                    }
                }
                TextButton(onClick = onPay) { Text("Pay " + inr(kid.pocket)) }
            }
            // Together.sendPlan runs only when needName(ctx) returns false.
            val onSend = remember(ctx, kid) {
                { if (!needName(ctx)) Together.sendPlan(ctx, kid) }
            }
            TextButton(onClick = onSend) { Text("💬  Send their plan") }
            // Setting adding to this kid hands it to the caller for editing, and nothing in this
            // card reads the value back.
            val onEdit = remember(kid) {
                { adding.value = kid }
            }
            TextButton(onClick = onEdit) { Text("✏️  Edit their name or pocket money") }
        }
    }
}
