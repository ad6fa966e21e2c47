/*
 * Returns a lazy-list item lambda that renders the settlement at index i as a sentence and an
 * amount, followed by action buttons. Which buttons appear depends on whether the current member
 * receives the money, pays it, or holds the pool as keeper. The QR and Pay buttons do not open
 * anything in this row themselves; they put the chosen Settle into qrFor or confirmPay for the
 * caller to act on. "Mark done" records the settlement as a SETTLE transfer through
 * Together.update.
 */
package app.velletra

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.Group
import app.velletra.engine.Groups
import app.velletra.engine.Settle
import app.velletra.engine.Transfer
import app.velletra.engine.Upi

/** One line of the settle-up list, with its ask, QR, pay and mark-done actions. */
@Composable
internal fun SettleItem(
    settles: List<Settle>,
    group: Group,
    context: Context,
    qrFor: MutableState<Settle?>,
    confirmPay: MutableState<Settle?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val s = settles[i]
    val meId = group.meId
    val involvesMe = s.from == meId || s.to == meId || (s.from == Groups.POOL && group.keeper == meId)
    val verb = when {
        // The branches are tried in order, so a row whose receiver is me reads "owes you" even
        // when the payer is the pool.
        s.to == meId -> "${group.nameOf(s.from)} owes you"
        s.from == meId -> "You owe ${group.nameOf(s.to)}"
        s.from == Groups.POOL -> "Pool returns to ${group.nameOf(s.to).let { if (it == "You") "you" else it }}" +
            if (group.keeper == meId && s.to != meId) " (you hold it)" else ""
        s.to == Groups.POOL -> "${group.nameOf(s.from)} tops up the pool"
        else -> "${group.nameOf(s.from)} pays ${group.nameOf(s.to)}"
    }
    Column(Modifier.padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                verb,
                modifier = Modifier.weight(1f),
                color = if (involvesMe) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                inr(s.amount),
                color = when {
                    s.to == meId -> OkColor
                    s.from == meId -> WarnColor
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row {
            // Asking and showing a QR code only make sense when a member, not the pool, owes me.
            if (s.to == meId && s.from != Groups.POOL) {
                val target = group.member(s.from)
                // If the member lookup fails, the ask text gets an empty name.
                TextButton(onClick = {
                    Together.shareText(
                        context,
                        Upi.askText(
                            target?.name ?: "", s.amount, group.name,
                            Together.myUpi, Together.meName(),
                        ),
                        "Ask ${target?.name}",
                    )
                }) { Text("Ask on WhatsApp") }
                // My QR is offered only when my own UPI ID passes validation.
                if (Upi.valid(Together.myUpi)) {
                    TextButton(onClick = { qrFor.value = s }) { Text("My QR") }
                }
            }
            if (s.from == meId || (s.from == Groups.POOL && group.keeper == meId)) {
                // Paying into the pool or to myself has no UPI target, so no Pay button is shown.
                if (s.to != Groups.POOL && s.to != meId) {
                    val topay = group.member(s.to)
                    TextButton(onClick = {
                        if (topay == null || !Upi.valid(topay.upi)) {
                            Toast.makeText(
                                context,
                                "Add ${topay?.name ?: "their"} UPI ID under People first",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else if (Together.pay(context, topay.upi, topay.name, s.amount, group.name)) {
                            // The confirmation is requested only when Together.pay reports
                            // success; otherwise a toast says no UPI app was found.
                            confirmPay.value = s
                        } else Toast.makeText(context, "No UPI app found", Toast.LENGTH_SHORT).show()
                    }) { Text("Pay") }
                }
            }
            if (involvesMe || s.to == Groups.POOL) {
                // The new transfer copies this row's parties and amount and is placed first in the
                // group's transfer list.
                TextButton(onClick = {
                    val t = Transfer(
                        id = Together.newId("t"), time = System.currentTimeMillis(),
                        from = s.from, to = s.to, amount = s.amount,
                        kind = "SETTLE", note = "Marked by hand",
                    )
                    Together.update(group.id) { g -> g.copy(transfers = listOf(t) + g.transfers) }
                }) { Text("Mark done") }
            }
        }
        Hairline()
    }
}
