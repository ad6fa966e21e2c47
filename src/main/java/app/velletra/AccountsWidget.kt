/*
 * Renders a list widget through the LittWidget fill hook, showing the first four entries of
 * Store.spentByAccount() as name and rupee amount.
 */
package app.velletra

import android.content.Context
import android.widget.RemoteViews

// ---- widgets ----------------------------------------------------------

class AccountsWidget : LittWidget(R.layout.widget_list) {
    override fun fill(ctx: Context, v: RemoteViews) {
        v.setTextViewText(R.id.label, "Spent this month, by account")
        val rows = Store.spentByAccount().take(4)
        // Missing rows get blank text, so with two accounts l3 and l4 show empty text rather than
        // stale values.
        listOf(R.id.l1, R.id.l2, R.id.l3, R.id.l4).forEachIndexed { i, id ->
            rows.getOrNull(i)?.let { (name, amt) -> v.setTextViewText(id, "$name   ${inr(amt)}") } ?: v.setTextViewText(id, "")
        }
    }
}
