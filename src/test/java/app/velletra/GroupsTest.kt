package app.velletra

import android.app.AlertDialog
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import app.velletra.SmsKit.smsIntent
import app.velletra.engine.BillText
import app.velletra.engine.Expense
import app.velletra.engine.Group
import app.velletra.engine.Member
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Two phones on one test device: the app's together.json swapped between them, MainActivity started on each, shares caught. */
internal class Phones(private val app: Application) {
    private var activity: ActivityController<MainActivity>? = null
    private val saved = mutableMapOf<String, String?>()
    private var now = ""

    /** A new install: the app's files gone, Store, Agents and Together loaded again (their init runs once). */
    fun fresh(name: String) {
        freshInstall(app)
        saved.clear(); phone(name)
    }

    /** Becomes another phone: this one's file is put aside, the other's put back, and Together (which reloads when filesDir changes) loads it. */
    fun phone(name: String) {
        activity?.pause()?.stop()?.destroy(); activity = null
        val f = File(app.filesDir, "together.json")
        saved[now] = f.takeIf { it.exists() }?.readText()
        saved[name]?.let { f.writeText(it) } ?: f.delete()
        now = name
        Together.init(object : ContextWrapper(app) { override fun getFilesDir() = app.cacheDir })
        Together.init(app)
    }

    /** Leaves no phone behind for the next test class: no activity, no page, an empty Together. */
    fun close() { phone("none"); AskBus.page = null }

    fun start(i: Intent = Intent(app, MainActivity::class.java)) {
        activity?.pause()?.stop()?.destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** A shared text handed to MainActivity, as the share sheet does. */
    fun share(text: String) = start(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    /** The text of the last share sheet the app opened. */
    @Suppress("DEPRECATION")
    fun shared(): String {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** Types the code into the app's "Enter the code" dialog. */
    fun typeCode(code: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Enter the code they gave you", shadowOf(d).title)
        (shadowOf(d).view as EditText).setText(code)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A bank SMS as the phone hands it over, to SmsReceiver. */
    fun sms(body: String) = SmsReceiver().onReceive(app, smsIntent(SmsKit.FED, body))
}

/** Splits and trips, driven through MainActivity: typed entry, settle up, send and receive, bank matching, bill text. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val p = Phones(ApplicationProvider.getApplicationContext())

    @Before fun fresh() { p.fresh("mine"); Together.setMe("Asha", "asha@okaxis") }
    @After fun close() = p.close()

    private fun shows(text: String) = ui.onAllNodesWithText(text).onFirst().assertExists()
    private fun gone(text: String) = assertEquals(0, ui.onAllNodesWithText(text).fetchSemanticsNodes().size)
    private fun scrollTo(text: String) = ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /** A split made earlier: I paid 600 for dinner, shared with Priya. */
    private fun dinner(): Group {
        val me = Member("m_me", "Asha", "asha@okaxis"); val priya = Member("m_pr", "Priya")
        val t = System.currentTimeMillis() - 60_000
        return Group("g_1", "Goa", false, listOf(me, priya), me.id, created = t, keeper = me.id, code = "GOA234",
            expenses = listOf(Expense("e_1", t, "Dinner", 600.0, me.id, mapOf(me.id to 300.0, priya.id to 300.0))))
            .also { Together.add(it) }
    }

    /** That split, opened on this phone's Splits page. */
    private fun openDinner() {
        dinner(); p.start()
        ui.onNodeWithText("Split a bill").performClick(); ui.onNodeWithText("Goa").performClick()
    }

    @Test fun typedSentenceAddsAnExpenseAndMarkDoneRecordsTheTransfer() {
        p.start()
        ui.onNodeWithText("Split a bill").performClick()
        ui.onNodeWithText("+ New split").performClick()
        ui.onNodeWithText("Name").performTextInput("Goa")
        ui.onNodeWithText("Who else (names, with commas)").performTextInput("Priya, Raju, Anya")
        ui.onNodeWithText("Make").performClick()
        ui.onNodeWithText("e.g. Priya paid 600 for dinner split 4").performTextInput("Priya paid 600 for dinner split 4")
        ui.onNodeWithText("Hear").performClick()
        scrollTo("Priya paid ₹600 for Dinner · split 4")
        ui.onAllNodesWithText("Add").onLast().performClick()
        val e = Together.groups.single().expenses.single()
        assertEquals(600.0, e.amount, 0.0); assertEquals(4, e.shares.size)
        // Priya paid for four: each of the other three owes her 150.
        scrollTo("Anya pays Priya"); shows("You owe Priya"); shows("Raju pays Priya")
        ui.onAllNodesWithText("₹150").fetchSemanticsNodes().let { assertEquals(3, it.size) }
        // Only my own line can be marked done; it becomes a transfer from me to Priya.
        ui.onNodeWithText("Mark done").performClick()
        val g = Together.groups.single()
        val t = g.transfers.single()
        assertEquals(listOf(g.meId, g.members.first { it.name == "Priya" }.id, "SETTLE"), listOf(t.from, t.to, t.kind))
        assertEquals(150.0, t.amount, 0.0)
        gone("You owe Priya"); shows("Raju pays Priya")
    }

    @Test fun aSentGroupOpensOnTheOtherPhoneOnlyUnderItsCode() {
        openDinner()
        scrollTo("Send"); ui.onNodeWithText("Send").performClick()
        shows("Code GOA234")
        val packet = p.shared()
        assertTrue(packet.contains("MONEYTRAIL1:") && !packet.contains("Dinner"))

        p.phone("priya"); Together.setMe("Priya", "")
        // A wrong code opens nothing.
        p.share(packet); p.typeCode("ABC999")
        assertEquals("Wrong code: nothing was added", ShadowToast.getTextOfLatestToast())
        assertTrue(Together.groups.isEmpty())
        // The right code (typed loosely) adds the group, with Priya as "me".
        p.share(packet); p.typeCode("goa 234")
        shows("Goa"); shows("you owe ₹300")
        ui.onNodeWithText("Goa").performClick()
        scrollTo("You owe Asha")
        ui.onNodeWithText("Mark done").performClick()
        scrollTo("Send"); ui.onNodeWithText("Send").performClick()
        val back = p.shared()

        // Back on my phone the code is known: no question, and both copies join up.
        p.phone("mine")
        p.share(back)
        assertEquals("Added from Priya", ShadowToast.getTextOfLatestToast())
        val g = Together.groups.single()
        assertEquals(listOf("e_1"), g.expenses.map { it.id }); assertEquals(1, g.transfers.size)
        shows("Goa"); shows("settled")
    }

    @Test fun aBankSmsFromAMemberTicksOffTheirShare() {
        openDinner()
        scrollTo("Priya owes you")
        // A credit from someone else, or of another amount, ticks off nothing.
        p.sms("Rs 300.00 credited to a/c XX1234 from RAHUL VERMA via UPI. Ref 612398. -SBI")
        p.sms("Rs 120.00 credited to a/c XX1234 from PRIYA SHARMA via UPI. Ref 612399. -SBI")
        ui.waitForIdle(); shows("Priya owes you")
        p.sms("Rs 300.00 credited to a/c XX1234 from PRIYA SHARMA via UPI. Ref 612400. -SBI")
        ui.waitForIdle()
        val t = Together.groups.single().transfers.single()
        assertEquals(listOf("m_pr", "m_me"), listOf(t.from, t.to)); assertTrue(t.id.startsWith("sms:"))
        shows("All square.")
        assertEquals("Ticked off 1 payment from your bank messages", ShadowToast.getTextOfLatestToast())
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun myQrDrawsThePayLinkAsAScannableCode() {
        openDinner()
        scrollTo("My QR"); ui.onNodeWithText("My QR").performClick()
        shows("Share link")
        val shot = ShadowDialog.getLatestDialog().window!!.decorView.drawToBitmap()
        val px = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, px))))
        assertEquals("upi://pay?pa=asha%40okaxis&pn=Asha&am=300.00&cu=INR&tn=Goa", read.text)
    }

    @Test fun billTextGivesTotalShopAndDate() {
        val b = BillText.read("""
            CAFE  DELHI HEIGHTS
            GSTIN 07AAACD1234F1Z5
            Date: 14/12/2026  Table 7
            Paneer Tikka   2   640.00
            Sub Total   1,200.00
            CGST 2.5%   30.00
            Grand Total
            1,260.00
            Cash   2,000.00
        """.trimIndent())
        assertEquals(1260.0, b.total!!, 0.0); assertEquals("Cafe Delhi Heights", b.shop); assertEquals("14/12/2026", b.date)
        // With no total line, the biggest plausible number not on an ID line.
        assertEquals(450.0, BillText.read("Chai Point\nPhone 9876543210\nMasala chai 2 450").total!!, 0.0)
    }
}
