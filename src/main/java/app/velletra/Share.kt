/*
 * Builds a plain-text month report from Store's transactions and opens Android's share chooser
 * with it. message groups the chosen period's transactions by account label. For each group it
 * lists debits and the credits tagged "Refund", each with a total and a net, then closes with
 * totals across all groups. send only wraps that text in an ACTION_SEND intent.
 */
package app.velletra

import android.content.Context
import android.content.Intent
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Monthly summary as text, grouped per account.
 * Nothing is sent from the app; the user picks the target in Android's share sheet.
 */
object Share {
    private val money = NumberFormat.getIntegerInstance(Locale.US)
    /**
     * Rounds to the nearest whole rupee before adding thousands separators, e.g. 1234.5 becomes
     * "₹1,235".
     */
    private fun rs(v: Double) = "₹" + money.format(Math.round(v))
    private fun day(t: Txn): String {
        val d = Instant.ofEpochMilli(t.time).atZone(ZoneId.systemDefault()).toLocalDate()
        // Uses the device's time zone, so a transaction near midnight can show a different day on
        // another device, e.g. "05 Mar".
        return "%02d %s".format(d.dayOfMonth, d.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
    }
    /**
     * Uses the card's name when cardId matches a card in Store.cards; a null or unmatched id falls
     * back to bankLabel.
     */
    private fun label(t: Txn) = t.cardId?.let { id -> Store.cards.find { it.id == id }?.name } ?: t.bankLabel

    fun message(offset: Int = 0): String {
        val monthDate = Store.periodStartDate(offset)
        val month = monthDate.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + monthDate.year
        // Sorting before groupBy keeps each group's lines in time order, because groupBy keeps
        // encounter order.
        val all = Store.periodTxns(offset).sortedBy { it.time }
        if (all.isEmpty()) return "*MoneyTrail – $month*\n\nNo transactions yet."

        val out = StringBuilder()
        var grandExpense = 0.0; var grandRefund = 0.0
        for ((name, txns) in all.groupBy { label(it) }) {
            val expenses = txns.filter { it.kind == Kind.DEBIT }
            // Credits with any other tag appear nowhere and count toward no total.
            val refunds = txns.filter { it.kind == Kind.CREDIT && it.tag == "Refund" }
            val eTotal = expenses.sumOf { it.amount }
            val rTotal = refunds.sumOf { it.amount }
            grandExpense += eTotal; grandRefund += rTotal

            out.appendLine("*$name – $month Expenses*\n")
            out.appendLine("*Total Transactions:* ${expenses.size}\n")
            out.appendLine("*Expenses:*")
            expenses.forEach { out.appendLine("${day(it)} – ${rs(it.amount)} – ${it.merchant}") }
            out.appendLine("\n*Total Expenses: ${rs(eTotal)}*\n")

            out.appendLine("*Refunds:*")
            if (refunds.isEmpty()) out.appendLine("None") else
                refunds.forEach { out.appendLine("${day(it)} – ${rs(it.amount)} – ${it.merchant}") }
            out.appendLine("\n*Total Refunds: ${rs(rTotal)}*\n")

            out.appendLine("*Category-wise Refunds:*")
            if (refunds.isEmpty()) out.appendLine("• None") else
                refunds.groupBy { it.merchant }.forEach { (m, l) -> out.appendLine("• $m: ${rs(l.sumOf { it.amount })}") }

            out.appendLine("\n━━━━━━━━━━━━━━")
            out.appendLine("*Final Summary*\n")
            out.appendLine("Total Expenses: ${rs(eTotal)}")
            out.appendLine("Total Refunds: ${rs(rTotal)}\n")
            out.appendLine("*Net Spending: ${rs(eTotal - rTotal)}*")
            out.appendLine("━━━━━━━━━━━━━━\n")
        }
        // The grand totals add up every group's totals, so the net matches the sum of the
        // per-account nets.
        out.append("*All accounts – $month*\nTotal Expenses: ${rs(grandExpense)}\nTotal Refunds: ${rs(grandRefund)}\n*Net Spending: ${rs(grandExpense - grandRefund)}*")
        return out.toString()
    }

    fun send(ctx: Context, offset: Int = 0) {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message(offset))
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent.createChooser(i, "Share month").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
