/*
 * Fills the small widget with the earliest bill due today or later from the store. It shows the
 * bill's total or "Due", the bank, the card's last four digits if known, and the due day with the
 * short English month.
 */
package app.velletra

import android.content.Context
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

class BillsWidget : LittWidget(R.layout.widget_small) {
    override fun fill(ctx: Context, v: RemoteViews) {
        // Due days are epoch days, so a bill due today still counts.
        val b = Agents.store.bills.filter { it.dueDay >= LocalDate.now().toEpochDay() }
            .minByOrNull { it.dueDay }
        v.setTextViewText(R.id.label, "Next card bill")
        if (b == null) {
            v.setTextViewText(R.id.big, "None"); v.setTextViewText(R.id.sub, "No due date found yet")
        } else {
            v.setTextViewText(R.id.big, b.total?.let { inr(it) } ?: "Due")
            v.setTextViewText(R.id.sub, "${b.bank}${b.card4?.let { " ··$it" } ?: ""} · " +
                "${LocalDate.ofEpochDay(b.dueDay).dayOfMonth} ${LocalDate.ofEpochDay(b.dueDay).month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}")
        }
    }
}
