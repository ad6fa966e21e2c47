/*
 * Fills the month widget from Store: net spent this salary month, a bar showing the share of the
 * limit used, the amount left or over, and the percent left with days remaining.
 */
package app.velletra

import android.content.Context
import android.widget.RemoteViews

class MonthWidget : LittWidget(R.layout.widget_month) {
    override fun fill(ctx: Context, v: RemoteViews) {
        val net = Store.net()
        val lim = Store.settings.monthLimit
        val left = lim - net
        v.setTextViewText(R.id.label, "This salary month")
        v.setTextViewText(R.id.big, inr(net))
        // The used fraction becomes a percent clamped to 0–100, so overspending shows a full bar.
        v.setProgressBar(R.id.bar, 100, (Store.monthUsedFrac() * 100).toInt().coerceIn(0, 100), false)
        v.setTextViewText(R.id.sub, if (left >= 0) "${inr(left)} left of ${inr(lim)}" else "${inr(-left)} over ${inr(lim)}")
        v.setTextViewText(R.id.sub2, "${pctText(maxOf(1 - Store.monthUsedFrac(), 0.0))} left · ${Store.daysLeft()} days to go")
    }
}
