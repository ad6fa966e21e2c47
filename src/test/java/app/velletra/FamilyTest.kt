package app.velletra

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.velletra.engine.Kid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Family pocket money, driven through MainActivity: a kid due and paid, the plan and the report between two phones. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * One Phones for the whole test, so the file it puts aside for a phone is still there when the
     * test switches back.
     */
    private val p = Phones(app)

    @Before fun fresh() = p.fresh("parent")
    @After fun close() = p.close()

    /**
     * The Family page opens from the Home that start shows.
     */
    private fun family() { p.start(); ui.onNodeWithText("Family").performClick() }

    private fun shows(text: String) = ui.onAllNodesWithText(text).onFirst().assertExists()

    /**
     * startDay is today, so the kid is due this cycle for ₹500.
     */
    private fun meera(upi: String) = Kid("k_1", "Meera", upi, 500.0, startDay = Together.today()).also { Together.putKid(it) }

    @Test fun aKidAddedWithPocketMoneyIsDueAndPayOpensTheUpiApp() {
        family()
        ui.onNodeWithText("+ Add a kid").performClick()
        ui.onNodeWithText("Name").performTextInput("Meera")
        ui.onNodeWithText("Their UPI ID").performTextInput("meera@okaxis")
        // Matching the label alone could find more than one node. Requiring a text field picks the
        // input.
        ui.onNode(hasText("Pocket money") and hasSetTextAction()).performTextInput("500")
        ui.onNodeWithText("Save").performClick()
        shows("Due"); shows("₹500 every week")
        ui.onNodeWithText("Pay ₹500").performClick()
        val pay = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        // In the link, @ is encoded as %40, the amount has two decimals and the space in the note
        // is %20.
        assertEquals(Uri.parse("upi://pay?pa=meera%40okaxis&pn=Meera&am=500.00&cu=INR&tn=Pocket%20money"), pay.data)
        // Once I say it went through, the kid is paid for this cycle.
        ui.onNodeWithText("Yes, paid").performClick()
        shows("Paid")
        assertEquals(500.0, Together.kids.single().paid.single().amount, 0.0)
    }

    @Test fun aMalformedUpiIdGetsTheToastAndNoPayment() {
        // "meera@" has nothing after the @. Pay shows a toast and starts no activity, so
        // nextStartedActivity is null.
        meera("meera@")
        family()
        ui.onNodeWithText("Pay ₹500").performClick()
        assertEquals("Add Meera's UPI ID first (Edit)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        shows("Due")
    }

    // Robolectric measures text at about a pixel a letter, so a narrow screen is what fills the row.
    @Config(qualifiers = "w240dp")
    @Test fun theKidCardsButtonsWrapOntoANewLine() {
        // At 240 dp the Pay and Edit buttons cannot share a row, so Edit's top must sit at or
        // below Pay's bottom.
        meera("meera@okaxis"); family()
        val pay = ui.onNodeWithText("Pay ₹500").fetchSemanticsNode().boundsInRoot
        val edit = ui.onNodeWithText("✏️  Edit their name or pocket money").fetchSemanticsNode().boundsInRoot
        assertTrue("$pay $edit", edit.top >= pay.bottom)
    }

    @Test fun aPlanTurnsTheOtherPhoneIntoTheKidsViewAndTheirReportComesBack() {
        Together.setMe("Asha Rao", "asha@okaxis"); meera("meera@okaxis")
        // The code is read before the page is drawn, and the page must show that same code.
        val code = Together.familyCode
        family()
        shows("Family code $code: tell it to your kids once, in person. Their phone asks for it when they open the plan you send.")
        ui.onNodeWithText("💬  Send their plan").performClick()
        // shared consumes the chooser intent that the send started.
        val plan = p.shared()

        // Meera's phone: her own spend in her ledger, then the plan opened with the family code.
        p.phone("meera")
        // The 120 spent on Meera's phone, against her ₹500, leaves 500 − 120 = 380.
        p.sms("Rs 120.00 debited from A/c XX4521 on 16-12-26 to ZOMATO via UPI. Ref 6123984. -SBI")
        p.share(plan); p.typeCode(code)
        shows("₹380 left"); shows("Pocket money · ₹500 every week")
        ui.onNodeWithText("Send report to Asha").performClick()
        val report = p.shared()

        // Back on my phone the family code opens it, and it shows on Meera's card.
        p.phone("parent")
        // The parent's phone knows the family code, so no code is typed here.
        p.share(report)
        shows("Spent ₹120 of ₹500"); shows("Zomato")
        // The report carries the 120 spent to Meera's card on the parent's phone.
        assertEquals(120.0, Together.kids.single().report!!.spent, 0.0)
    }
}
