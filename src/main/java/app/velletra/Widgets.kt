package app.velletra

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Best-effort live refresh of every placed widget, via an explicit component
 *  broadcast to each widget provider that has instances. Never throws. */
object Widgets {
    fun refresh(ctx: Context) {
        // An exception from any provider stops the loop, so later providers are not refreshed.
        try {
            val m = AppWidgetManager.getInstance(ctx)
            listOf(AllowanceWidget::class.java, MonthWidget::class.java, AccountsWidget::class.java,
                BillsWidget::class.java, SalaryWidget::class.java, QuickWidget::class.java).forEach { c ->
                val ids = m.getAppWidgetIds(ComponentName(ctx, c))
                // Providers with no placed instance are skipped. setClass makes the broadcast
                // explicit, so only that provider receives the update with its own ids.
                if (ids.isNotEmpty()) ctx.sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, c)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        } catch (_: Exception) { /* widgets are best-effort */ }
    }
}
