/*
 * Sends bank SMS through SmsKit as real SMS_RECEIVED broadcasts. It checks what reaches
 * littup.json and agents.json, the notifications and their action buttons, and the bills widget.
 * It also covers the inbox importer, through the Inbox provider, and the Daily alarm. Each test
 * starts from coldStart, so Store and Agents load on first use unless a test calls init.
 * Notification permission is granted up front so posts are not dropped. The receive and tap
 * helpers run the main looper idle after each step, so the receiver's work is finished before
 * anything is asserted.
 */
package app.velletra

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.velletra.SmsKit.FED
import app.velletra.SmsKit.bill
import app.velletra.SmsKit.debit
import app.velletra.SmsKit.idle
import app.velletra.SmsKit.smsIntent
import app.velletra.SmsKit.text
import app.velletra.SmsKit.widgetView
import app.velletra.agents.AgentStore
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bank SMS into the ledger: receiver, notification buttons, bills, inbox import and the daily push. */
@RunWith(RobolectricTestRunner::class)
class SmsLedgerTest {
    /**
     * The Robolectric application, whose filesDir coldStart empties before each test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun coldStart() {
        // The ledger and files are emptied, and Store and Agents are left unloaded, as in a new
        // install.
        coldStart(app)
        // Without this grant the app's notifications would not be posted, and the notification
        // assertions would fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The broadcast is dispatched on the main looper, and idle runs it and anything it posts.
     */
    private fun receive(sender: String, body: String) { app.sendBroadcast(smsIntent(sender, body)); idle() }

    /**
     * A missing extra gives null, and Kotlin's toString turns it into "null".
     */
    private fun Notification.line(key: String) = extras.getCharSequence(key).toString()
    /**
     * The first notification whose title contains the text. It throws if none matches.
     */
    private fun posted(title: String) = nm.allNotifications.first { it.line(Notification.EXTRA_TITLE).contains(title) }

    /**
     * Sends the button's PendingIntent as a tap would, then runs the resulting work.
     */
    private fun tap(n: Notification, button: String) {
        n.actions.first { it.title == button }.actionIntent.send(); idle()
    }

    @Test fun debitSmsBecomesTxnWithTagButtonsAndNudge() {
        // Loaded by hand so a daily cap of 1,000 is saved before the debit arrives.
        Store.init(app); Store.saveSettings(Store.settings.copy(dailyCap = 1000.0))
        receive(FED, debit("1,450.50", "CORNER BAKES", "412345678901"))

        // The first stored transaction, read back from disk.
        val row = JSONObject(File(app.filesDir, "littup.json").readText()).getJSONArray("txns").getJSONObject(0)
        // "1,450.50" is parsed with its thousands comma removed.
        assertEquals(1450.5, row.getDouble("amount"), 0.001)
        assertEquals("Corner Bakes", row.getString("merchant"))
        // The account label is built from the last four digits of XX1234.
        assertEquals("Federal ··1234", row.getString("acct"))
        assertEquals(FED, row.getString("sender"))

        val pay = posted("Corner Bakes")
        // The title rounds to whole rupees: 1,450.50 shows as ₹1,451.
        assertEquals("₹1,451 · Corner Bakes", pay.line(Notification.EXTRA_TITLE))
        assertEquals(listOf("Tag Misc", "Shopping", "Not an expense"), pay.actions.map { it.title.toString() })
        // Over the daily cap of 1000: Maya's nudge comes as its own notification.
        val nudge = posted("Maya noticed something")
        assertTrue(nudge.line(Notification.EXTRA_TEXT).startsWith("Over today's cap"))
    }

    @Test fun otpPromoAndUnknownSmsAddNothing() {
        // The message names an amount and a merchant, yet an OTP creates no transaction.
        receive(FED, "Your OTP for the transaction of Rs 1,450.50 at CORNER BAKES is 482913. Do not share it.")
        // A debit in the right shape from a sender that does not belong to a bank, as this test
        // expects, is ignored.
        receive("VM-SHOPZ-P", debit("999.00", "SHOPZ", "412345678909"))
        receive(FED, "Hi, your parcel was delivered today.")
        // Loaded only now, so the check covers what was saved to disk during the broadcasts.
        Store.init(app)
        assertTrue(Store.txns.isEmpty())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun notificationButtonsTagIgnoreAndAnswerReview() {
        receive(FED, debit("1,450.50", "CORNER BAKES", "412345678901"))
        receive(FED, debit("320.00", "CORNER BAKES", "412345678902"))
        // An IMPS payment to a masked account number asks whether the payee is the user's own.
        receive(FED, debit("5,000.00", "XXXX5678", "412345678903", "IMPS"))

        // Tagging the second payment spreads the tag to the first one at the same merchant.
        tap(posted("₹320 · Corner Bakes"), "Shopping")
        // Sorted by amount, so big is the 1,450.50 payment and small is the 320 one.
        val (big, small) = Store.txns.filter { it.merchant == "Corner Bakes" }.sortedByDescending { it.amount }
        // The tapped payment is tagged by the user, and the earlier one at the same merchant is
        // tagged automatically.
        assertEquals("Shopping" to "user", small.tag to small.tagBy)
        assertEquals("Shopping" to "auto", big.tag to big.tagBy)
        // The merchant key is upper case with spaces removed.
        assertEquals("Shopping", Store.merchantTags["CORNERBAKES"])
        // The notification of a payment that has been tagged is taken down.
        assertFalse(nm.allNotifications.any { it.line(Notification.EXTRA_TITLE).startsWith("₹320") })

        tap(posted("₹1,451 · Corner Bakes"), "Not an expense")
        // "Not an expense" sets the payment to IGNORED without removing it.
        assertEquals(Status.IGNORED, Store.txns.first { it.id == big.id }.status)

        val review = posted("₹5,000 to Xxxx5678")
        // The review notification offers three choices in place of tag buttons.
        assertEquals(listOf("My account", "My pot", "A payment"), review.actions.map { it.title.toString() })
        tap(review, "My account")
        // The answer is stored as a rule for that payee key, and the payment is reclassified.
        assertEquals("OWN", Store.payeeRules["XXXX5678"])
        val moved = Store.txns.first { it.merchant == "Xxxx5678" }
        assertEquals("OWN" to "Own account", moved.cls to moved.tag)
        // The rule is written to disk as part of the payee rules map.
        assertTrue(File(app.filesDir, "littup.json").readText().contains("\"XXXX5678\":\"OWN\""))

        // A payment tagged on arrival offers "Change tag", which opens the tagger.
        receive(FED, debit("450.00", "SWIGGY", "412345678904"))
        tap(posted("₹450 · Swiggy"), "Change tag")
        // The button opens the app with go=tag, which leads to the tagger.
        assertEquals("tag", shadowOf(app).nextStartedActivity.getStringExtra("go"))
    }

    @Test fun cardBillSmsOnColdStartShowsOnBillsWidget() {
        val due = LocalDate.now().plusDays(3)
        // No init beforehand, so the receiver has to load Store and Agents itself.
        receive("AX-SBICRD", bill(due))
        // The bill total of 12,345.60 is saved as a number in agents.json.
        assertTrue(File(app.filesDir, "agents.json").readText().contains("12345.6"))
        // A bill reminder is not a transaction.
        assertTrue(Store.txns.isEmpty())

        val v = widgetView(app, BillsWidget::class.java, R.layout.widget_small)
        // The widget rounds the total to whole rupees.
        assertEquals("₹12,346", v.text(R.id.big))
        // The sub line reads card label, day, and short English month.
        assertEquals("SBI Card ··4321 · ${due.dayOfMonth} ${due.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH))}",
            v.text(R.id.sub))
    }

    @Test fun anAgentsFileThatFailedToLoadIsReadAgainNotOverwritten() {
        // agents.json is made a directory, so the read during init fails.
        val f = File(app.filesDir, "agents.json").apply { mkdirs() }     // the first read fails
        Store.init(app); Agents.init(app)
        // A real file with briefOn set replaces the directory, with its contents written by
        // AgentStore.
        f.delete(); f.writeText(AgentStore(f).apply { briefOn = true }.toJson())
        receive("AX-SBICRD", bill(LocalDate.now().plusDays(3)))
        // The bill is added, and briefOn is still set. The file was read again before saving,
        // rather than written over with empty state.
        val saved = AgentStore(f).apply { load() }
        assertTrue(saved.briefOn)
        assertEquals(12345.6, saved.bills.single().total!!, 0.001)
    }

    @Test fun aReminderWithTheCardsLastTwoDigitsIsTheSameBill() {
        val due = LocalDate.now().plusDays(3)
        receive("AX-SBICRD", bill(due))
        // A known card ending 4321 lets a reminder naming only "21" be matched to it.
        Store.cards += CreditCard("sbi", "SBI Card", "4321", 50000.0, 30000.0, "sbi")
        receive("AX-SBICRD", bill(due).replace("XX4321", "ending 21"))
        // Still one bill, under the full last four digits.
        assertEquals("4321", Agents.store.bills.single().card4)
    }

    @Test fun taggingAPaymentWithNoPayeeTagsNoOtherOne() {
        // This debit names no payee.
        receive(FED, "Rs.500.00 debited from your A/c XX1234 on 12-03-24. Avl Bal Rs.2,000.00")
        Store.tag(Store.txns.single().id, "Food")
        receive(FED, "Rs.300.00 debited from your A/c XX1234 on 13-03-24. Avl Bal Rs.1,700.00")
        // Store.txns lists the newer payment first. It stays untagged because nothing links it to
        // the tagged one.
        assertEquals(listOf(null, "Food"), Store.txns.map { it.tag })
    }

    @Test fun cardBillSmsRefreshesAPlacedBillsWidget() {
        // The widget is placed first. Otherwise there would be nothing to refresh.
        widgetView(app, BillsWidget::class.java, R.layout.widget_small)
        receive("AX-SBICRD", bill(LocalDate.now().plusDays(3)))
        // Robolectric hands an explicit update to every provider, so the refresh is read from what was sent.
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == BillsWidget::class.java.name })
    }

    @Test fun importerScansInboxAndRemembersWhereItStopped() {
        val now = System.currentTimeMillis()
        // rows lives in a companion object and outlives each test, so it is cleared first.
        Inbox.rows.clear()
        // Rows are address, body and date: a debit 2 days old, an OTP 1 day old, and a debit 200
        // days old.
        Inbox.rows += arrayOf<Any>(FED, debit("1,450.50", "CORNER BAKES", "412345678901"), now - 2 * 86_400_000L)
        Inbox.rows += arrayOf<Any>(FED, "Your OTP is 482913. Do not share it.", now - 86_400_000L)
        Inbox.rows += arrayOf<Any>(FED, debit("2,100.00", "GREEN LEAF", "412345678902"), now - 200 * 86_400_000L)
        // Registered under the authority "sms", where the importer's SMS query goes.
        Robolectric.setupContentProvider(Inbox::class.java, "sms")

        // Only the recent debit becomes a transaction. The OTP is skipped, and the 200-day row
        // falls before the first scan's lower bound.
        assertEquals(1, scan())
        // A first scan reaches back 90 days. The tolerance is one minute.
        assertEquals((now - 90 * 86_400_000L).toDouble(), Inbox.since.toDouble(), 60_000.0)
        assertEquals("Corner Bakes", Store.txns.single().merchant)
        // Where the first scan stopped, saved in settings.
        val last = JSONObject(File(app.filesDir, "littup.json").readText()).getJSONObject("settings").getLong("lastScan")

        // A read that fails adds nothing and leaves the place where the scan stopped.
        Inbox.fail = true
        // A failed read reports 0 and leaves lastScan as it was.
        assertEquals(0, scan())
        Inbox.fail = false
        Inbox.rows += arrayOf<Any>(FED, debit("320.00", "CORNER BAKES", "412345678903"), now + 1000)
        assertEquals(1, scan())
        // The next scan starts 10 minutes before the saved point, counted from the first scan and
        // not the failed one.
        assertEquals(last - 10 * 60_000L, Inbox.since)
        // Only the new 320 debit is added. The 1,450.50 row falls before the scan's lower bound.
        assertEquals(2, Store.txns.size)
    }

    private fun scan(): Int {
        // -1 means the callback has not reported yet.
        var n = -1
        Importer.scan(app) { n = it }
        // Runs the main looper for up to 1,000 rounds, 10 ms apart, until the count comes back. It
        // returns -1 if it never does.
        for (i in 0 until 1000) { idle(); if (n >= 0) break; Thread.sleep(10) }
        return n
    }

    @Test fun dailyAlarmPostsBillsOrTheBrief() {
        Store.init(app); Agents.init(app)
        // A bill due in 2 days, added directly instead of through a broadcast.
        Agents.billFrom("AX-SBICRD", bill(LocalDate.now().plusDays(2)))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))

        Daily.schedule(app)
        val alarm = am.nextScheduledAlarm!!
        // With the brief off, the alarm is set for 09:00 local time.
        assertEquals(9 to 0, at(alarm.triggerAtTime).let { it.hour to it.minute })
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Fires the alarm as AlarmManager would, then runs what it posts.
        alarm.operation!!.send(); idle()
        val bills = posted("Card bill coming up")
        assertTrue(bills.line(Notification.EXTRA_TEXT).startsWith("SBI Card ··4321"))
        // One alarm remains scheduled after it has fired.
        assertEquals(1, am.scheduledAlarms.size)

        // The brief is turned on for 7:00 and saved before scheduling again.
        Agents.store.briefOn = true; Agents.store.briefHour = 7; Agents.save()
        Daily.schedule(app)
        val seven = am.nextScheduledAlarm!!
        // With the brief on, the alarm moves to its hour.
        assertEquals(7, at(seven.triggerAtTime).hour)
        seven.operation!!.send(); idle()
        // The brief is read from the big text, where the full message sits.
        val brief = posted("Your morning brief").line(Notification.EXTRA_BIG_TEXT)
        assertTrue(brief, brief.startsWith("Kabir: "))
        // The brief includes a line about the upcoming SBI bill.
        assertTrue(brief, brief.contains("Tara: Due soon: SBI Card ··4321"))
    }

    /**
     * Epoch milliseconds to local date and time, as used when the alarm was set.
     */
    private fun at(t: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault())

    /** The SMS inbox as Importer reads it: address, body, date, filtered by "date >= ?". */
    class Inbox : ContentProvider() {
        // Shared by every Inbox instance: the rows to serve, the lower bound from the last query,
        // and whether to fail.
        companion object { val rows = mutableListOf<Array<Any>>(); var since = 0L; var fail = false }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Acts as if the SMS permission is missing, so the importer sees a failed read.
            if (fail) throw SecurityException("READ_SMS not granted")
            // The one selection argument is the "date >= ?" bound. It is kept so tests can check
            // where a scan started.
            since = args!![0].toLong()
            return MatrixCursor(arrayOf("address", "body", "date")).apply {
                // Only rows at or after the bound are returned, oldest first.
                rows.filter { it[2] as Long >= since }.sortedBy { it[2] as Long }.forEach { addRow(it) } }
        }
        // Not used by the importer, so these return null or 0.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** Bank SMS and widget fixtures shared by the tests. */
object SmsKit {
    /**
     * The Federal sender these tests use.
     */
    const val FED = "VM-FEDBNK"

    /**
     * A Federal UPI debit with a fixed date and balance. Only the amount, payee, reference and
     * channel change.
     */
    fun debit(amount: String, payee: String, ref: String, via: String = "UPI") =
        "Debited Rs $amount from a/c XX1234 on 16-12-2026 10:22 via $via to $payee.Ref $ref.Bal Rs 8,549.50"

    /**
     * An SBI card statement for XX4321 with a total of 12,345.60. The due date is formatted
     * dd-MMM-yy in English.
     */
    fun bill(due: LocalDate) = "Your SBI Card XX4321 statement: Total Amt Due Rs 12,345.60, Min Amt Due Rs 620. " +
        "Payment is Due on ${due.format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH))}"

    /**
     * Runs every task queued on the main looper, including broadcasts and anything they post.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** SMS_RECEIVED as the radio delivers it: one 3GPP SMS-DELIVER PDU, GSM 7-bit, alphanumeric sender. */
    fun smsIntent(sender: String, body: String): Intent {
        // Letters, digits and the punctuation used here sit at their ASCII codes in the GSM alphabet.
        fun pack(s: String) = ByteArray((s.length * 7 + 7) / 8).also { o ->
            s.forEachIndexed { i, c -> for (b in 0..6) if (c.code shr b and 1 == 1)
                (i * 7 + b).let { p -> o[p / 8] = (o[p / 8].toInt() or (1 shl p % 8)).toByte() } } }
        // pack lays each character's seven low bits end to end, so 9 characters fill (63 + 7) / 8
        // = 8 bytes. ts is a fixed field copied as is.
        val ts = byteArrayOf(0x62, 0x21, 0x61, 0x01, 0x22, 0x00, 0x00)
        // The sender's length field comes from its character count: 9 characters give (63 + 3) / 4
        // = 16. The body's length byte is its character count.
        val pdu = byteArrayOf(0x00, 0x04, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + pack(sender) +
            byteArrayOf(0x00, 0x00) + ts + byteArrayOf(body.length.toByte()) + pack(body)
        // The extras the receiver reads are the PDU array and the "3gpp" format.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    /** Places a widget the way the launcher does and returns its inflated view. */
    fun widgetView(app: Application, provider: Class<out AppWidgetProvider>, layout: Int): View {
        // createWidget gives a widget id bound to the provider. getViewFor then returns the view
        // it rendered.
        val m = shadowOf(AppWidgetManager.getInstance(app))
        return m.getViewFor(m.createWidget(provider, layout))
    }

    /**
     * The text of the TextView with that id in an inflated widget view.
     */
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
