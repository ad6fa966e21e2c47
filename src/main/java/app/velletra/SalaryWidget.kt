package app.velletra

import android.content.Context
import android.widget.RemoteViews

class SalaryWidget : LittWidget(R.layout.widget_small) {
    override fun fill(ctx: Context, v: RemoteViews) {
        val salary = Store.settings.salary
        v.setTextViewText(R.id.label, "Salary left")
        // Floored at zero, like salaryLeftFrac.
        v.setTextViewText(R.id.big, inr((salary - Store.net()).coerceAtLeast(0.0)))
        v.setTextViewText(R.id.sub, "${pctText(Store.salaryLeftFrac())} of ${inr(salary)} · ${Store.daysLeft()} days to go")
    }
}
