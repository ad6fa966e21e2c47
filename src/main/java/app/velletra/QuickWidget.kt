package app.velletra

import android.content.Context
import android.widget.RemoteViews

class QuickWidget : LittWidget(R.layout.widget_quick) {
    override fun fill(ctx: Context, v: RemoteViews) {
        v.setTextViewText(R.id.big, "${inr((Store.dailyAllowance() - Store.todaySpent()).coerceAtLeast(0.0))} left today")
        // Each button routes through MainActivity's "go" extra, on its own request code.
        v.setOnClickPendingIntent(R.id.b1, open(ctx, "tag", 5))
        v.setOnClickPendingIntent(R.id.b2, open(ctx, "cash", 3))
        v.setOnClickPendingIntent(R.id.b3, open(ctx, "maya", 4))
    }
}
