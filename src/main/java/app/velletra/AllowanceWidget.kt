/*
 * A small widget that shows what is left of Store.dailyAllowance() after today's spending.
 */
package app.velletra

import android.content.Context
import android.widget.RemoteViews

class AllowanceWidget : LittWidget(R.layout.widget_small) {
    override fun fill(ctx: Context, v: RemoteViews) {
        val allow = Store.dailyAllowance()
        val spent = Store.todaySpent()
        v.setTextViewText(R.id.label, "Left today")
        // Overspending shows zero, so an allowance of 500 with 650 spent displays 0.
        v.setTextViewText(R.id.big, inr((allow - spent).coerceAtLeast(0.0)))
        v.setTextViewText(R.id.sub, "${inr(spent)} of ${inr(allow)} spent")
    }
}
