package app.velletra

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

// Shared base for the widgets: opens the app, optionally routed by a "go" extra.
abstract class LittWidget(private val layout: Int) : AppWidgetProvider() {

    /**
     * The request code distinguishes PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing one with the same code, so each route needs its own code.
     */
    protected fun open(ctx: Context, go: String?, code: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            if (go != null) putExtra("go", go)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    abstract fun fill(ctx: Context, v: RemoteViews)

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Make sure the store is loaded even before the app was ever opened.
        try { Store.init(ctx); Agents.init(ctx) } catch (e: Exception) { }
        for (id in ids) {
            val v = RemoteViews(ctx.packageName, layout)
            // If fill throws, the widget still gets fallback text and a working tap target.
            try { fill(ctx, v) } catch (e: Exception) {
                v.setTextViewText(R.id.big, "Open MoneyTrail")
            }
            // A root tap opens the app with no route, on request code 1.
            v.setOnClickPendingIntent(R.id.root, open(ctx, null, 1))
            mgr.updateAppWidget(id, v)
        }
    }
}
