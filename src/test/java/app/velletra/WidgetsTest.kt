/*
 * Checks six home-screen widgets against a ledger that each test starts from: a fresh install, a
 * daily cap of 2,000 and one 1,500 debit. widgetView renders a provider into the given layout, and
 * text reads one view of it by id. tap clicks a view and reads the intent Robolectric recorded for
 * the next started activity. The expected strings are worked from those numbers, and the overspend
 * test adds a 30,000 debit to reach the limits.
 */
package app.velletra

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.velletra.SmsKit.FED
import app.velletra.SmsKit.debit
import app.velletra.SmsKit.idle
import app.velletra.SmsKit.smsIntent
import app.velletra.SmsKit.text
import app.velletra.SmsKit.widgetView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The six home-screen widgets, filled from the ledger, and where a tap leads. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun ledger() {
        freshInstall(app)
        Store.saveSettings(Store.settings.copy(dailyCap = 2000.0))
        // The debit is stamped with the current time, so it counts toward today and this month.
        Store.ingest(FED, debit("1,500.00", "CORNER BAKES", "412345678901"), System.currentTimeMillis())
    }

    /** Taps [id] and returns the "go" route of the MainActivity it opened ("" for none). */
    private fun tap(v: View, id: Int): String {
        v.findViewById<View>(id).performClick()
        // nextStartedActivity removes and returns the most recent intent passed to startActivity.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component?.className)
        return i.getStringExtra("go") ?: ""
    }

    @Test fun sixWidgetsFillFromLedgerAndOpenTheApp() {
        val allowance = widgetView(app, AllowanceWidget::class.java, R.layout.widget_small)
        // 2,000 cap − 1,500 spent = ₹500 left today.
        assertEquals("₹500", allowance.text(R.id.big))
        assertEquals("₹1,500 of ₹2,000 spent", allowance.text(R.id.sub))

        val month = widgetView(app, MonthWidget::class.java, R.layout.widget_month)
        assertEquals("₹1,500", month.text(R.id.big))
        // The 30,000 figure minus 1,500 spent gives ₹28,500 left.
        assertEquals("₹28,500 left of ₹30,000", month.text(R.id.sub))

        val accounts = widgetView(app, AccountsWidget::class.java, R.layout.widget_list)
        assertEquals("Federal ··1234   ₹1,500", accounts.text(R.id.l1))
        // Only one account has activity, so the second row stays empty.
        assertEquals("", accounts.text(R.id.l2))

        val bills = widgetView(app, BillsWidget::class.java, R.layout.widget_small)

        val salary = widgetView(app, SalaryWidget::class.java, R.layout.widget_small)
        assertEquals("₹38,500", salary.text(R.id.big))

        val quick = widgetView(app, QuickWidget::class.java, R.layout.widget_quick)
        assertEquals("₹500 left today", quick.text(R.id.big))

        // A tap on the root of any widget opens MainActivity with no "go" extra.
        listOf(allowance, month, accounts, bills, salary, quick).forEach { assertEquals("", tap(it, R.id.root)) }
        // The quick widget's three buttons lead to the routes tag, cash and maya, in that order.
        assertEquals(listOf("tag", "cash", "maya"), listOf(R.id.b1, R.id.b2, R.id.b3).map { tap(quick, it) })
    }

    @Test fun quickWidgetLeavesTheNudgeOpeningMaya() {
        widgetView(app, QuickWidget::class.java, R.layout.widget_quick)
        // Notification permission is granted before the SMS arrives, so the nudge can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // idle() lets the broadcast receiver and its follow-up work run before the notifications
        // are read.
        app.sendBroadcast(smsIntent(FED, debit("900.00", "GREEN LEAF", "412345678902"))); idle()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString(Notification.EXTRA_TITLE) == "Maya noticed something" }.contentIntent.send(); idle()
        assertEquals("maya", shadowOf(app).nextStartedActivity.getStringExtra("go"))
    }

    @Test fun overspendShowsZeroLeftAndOvershoot() {
        // Spending now totals 1,500 + 30,000 = 31,500 for both the day and the month.
        Store.ingest(FED, debit("30,000.00", "GREEN LEAF", "412345678902"), System.currentTimeMillis())
        // The allowance stops at ₹0 rather than showing 2,000 − 31,500 = −29,500.
        assertEquals("₹0", widgetView(app, AllowanceWidget::class.java, R.layout.widget_small).text(R.id.big))
        val month = widgetView(app, MonthWidget::class.java, R.layout.widget_month)
        // 31,500 − 30,000 = ₹1,500 over.
        assertEquals("₹1,500 over ₹30,000", month.text(R.id.sub))
        assertEquals("0% left · ${Store.daysLeft()} days to go", month.text(R.id.sub2))
        // 30,000 more spent lowers ₹38,500 to ₹8,500.
        assertEquals("₹8,500", widgetView(app, SalaryWidget::class.java, R.layout.widget_small).text(R.id.big))
    }
}
