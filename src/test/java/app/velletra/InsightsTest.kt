/*
 * Seeds two periods of Federal and Axis bank SMS through Store.ingestMany on a fresh install,
 * opens the Insights tab, and checks what it shows: the chart labels, the current-versus-previous
 * totals, the categories with no spend, the recurring charges and the detected salary. Every test
 * starts from the same eight messages, so every figure asserted below follows from them alone.
 * Messages land at 10:00 plus whole days from the start of period 1 (the previous period) and
 * period 0 (the current one).
 */
package app.velletra

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.format.TextStyle
import java.util.Locale

/** The Insights tab driven through MainActivity over two months of bank SMS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class InsightsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Only the last two of the six chart months get data. The other four stay empty.
     */
    @Before fun twoMonthsOfSms() {
        freshInstall(rule.activity)
        // One day in milliseconds. The largest offset used is 9 days, so every message stays
        // inside its period.
        val d = 86_400_000L
        // 10 hours after the period's first instant. p0 is built the same way for the current
        // period.
        val p1 = Store.periodRange(1).first + 10 * 3_600_000L
        val p0 = Store.periodRange(0).first + 10 * 3_600_000L
        // The ref argument is appended to a fixed prefix, so 11 gives "412345678911" and every
        // debit carries its own reference.
        fun fed(amt: String, to: String, ref: Int, bal: String) =
            "Debited Rs $amt from a/c XX1234 on 01-01-2026 10:00 via UPI to $to.Ref 4123456789$ref.Bal Rs $bal"
        fun salary(ref: Int, bal: String) =
            "Rs 50,000.00 credited to your A/c XX1234 via NEFT on 02-01-2026. Ref no 1234567890$ref. Bal:Rs $bal"
        // Previous period: 649 + 1,200 = 1,849 spent and 50,000 income. Current period: 649 +
        // 3,000 − 200 = 3,449 net. The 2,000 Axis card swipe counts as debt added, not as spend.
        Store.ingestMany(listOf(
            Triple("VM-FEDBNK-S", salary(11, "60,000.00"), p1 + d),
            Triple("VM-FEDBNK-S", fed("649.00", "NETFLIX", 11, "59,351.00"), p1 + 4 * d),
            Triple("VM-FEDBNK-S", fed("1,200.00", "SWIGGY", 12, "58,151.00"), p1 + 9 * d),
            Triple("VM-FEDBNK-S", salary(13, "1,08,151.00"), p0 + d),
            Triple("VM-FEDBNK-S", fed("649.00", "NETFLIX", 13, "1,07,502.00"), p0 + 4 * d),
            Triple("AX-AXISBK-S", "Spent INR 2,000.00 Axis Bank Card no. XX5678 06-12-26 10:00:00 IST at AMAZON. Avl Limit: INR 48,000.00", p0 + 5 * d),
            Triple("VM-FEDBNK-S", fed("3,000.00", "CRED CLUB", 14, "1,04,502.00"), p0 + 6 * d),
            Triple("VM-FEDBNK-S", "Rs 200.00 credited to your A/c XX1234 via UPI on 08-12-2026 refund from ZOMATO. Ref no 123456789015. Bal:Rs 1,04,702.00", p0 + 7 * d),
        ))
        // The Insights node is matched together with a click action, so only the tab itself is
        // picked.
        rule.onNode(hasText("Insights") and hasClickAction()).performClick()
        rule.waitForIdle()
    }



    @Test fun chartAndCurrentVsPreviousShowComputedTotals() {
        // One label per bar, oldest to newest, and the limit line.
        (5 downTo 0).forEach { off ->
            val m = Store.periodStartDate(off).month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            // The month's short English name is the failure message, so a missing bar label is
            // named in the report.
            assertTrue(m, rule.onAllNodesWithText(m).fetchSemanticsNodes().isNotEmpty())
        }
        // freshInstall saves default Settings, and this label expects them to give a ₹30,000
        // limit.
        rule.onNodeWithText("Dashed line = monthly limit (₹30,000).").assertExists()
        // Scrolls the lazy list until the comparison rows are composed. Without this, rowOf finds
        // no node.
        rule.scrollTo("Net spent")
        // Bill basis: the card swipe is left out, the card bill counts, the refund comes off.
        assertEquals(listOf("₹3,449", "₹1,849"), rule.rowOf("Spent — this period", 2))
        assertEquals(listOf("₹50,000", "₹50,000"), rule.rowOf("Income — this period", 2))
        // The 2,000 Amazon swipe on the Axis card appears here, not under spending.
        assertEquals(listOf("₹2,000", "₹0"), rule.rowOf("Debt added — this period", 2))
        // The 3,000 UPI payment to CRED CLUB counts as paying off debt.
        assertEquals(listOf("₹3,000", "₹0"), rule.rowOf("Paid off debt — this period", 2))
        // The ZOMATO refund of 200 is money that came back.
        assertEquals(listOf("₹200", "₹0"), rule.rowOf("Money came back", 2))
        assertEquals(listOf("₹3,449", "₹1,849"), rule.rowOf("Net spent", 2))
        // The Axis card, now against last period.
        rule.scrollTo("+₹2,000")
    }

    /**
     * A category is listed when it had spend last period and none in this one.
     */
    @Test fun zeroSpendListsCategoriesWithNoSpend() {
        rule.scrollTo("ZERO SPEND")
        // Food had Swiggy last period and nothing now; Subscription (Netflix) has spend now.
        rule.onNodeWithText("Last period ₹1,200").assertExists()
        // Netflix was charged in both periods, so its category is not listed.
        rule.onNodeWithText("Last period ₹649").assertDoesNotExist()
        // Subscription is the only category with spend now, so every other category shows a "Last
        // period" line.
        assertEquals(Store.CATS.size - 1, rule.onAllNodesWithText("Last period ", substring = true).fetchSemanticsNodes().size)
    }

    /**
     * The 649 Netflix charge appears once in each period, which makes it a monthly charge. Swiggy,
     * charged once, does not.
     */
    @Test fun monthlyChargeIsListedAsRecurring() {
        rule.scrollTo("Recurring charges")
        rule.scrollTo("Netflix")
        val (sub, right) = rule.rowOf("Netflix", 2)
        // sub is the line under the name. right is the amount column.
        assertTrue(sub, sub.startsWith("Seen 2 times"))
        assertEquals("₹649 /mo", right)
        // The yearly figure is the monthly charge times twelve: 649 × 12 = 7,788.
        rule.onNodeWithText("About ₹7,788 a year in total.").assertExists()
        rule.onNodeWithText("Swiggy").assertDoesNotExist()
    }

    /**
     * Both salary credits are 50,000 and arrive one day after each period starts, which is day 2.
     */
    @Test fun detectedSalarySetsSalaryAndPayday() {
        rule.scrollTo("Set as my salary and payday")
        rule.onNodeWithText("Salary detected: about ₹50,000 around day 2 of the month.").assertExists()
        rule.onNodeWithText("Set as my salary and payday").performClick()
        rule.waitForIdle()
        // The click saves straight into Store.settings.
        assertEquals(50_000.0, Store.settings.salary, 0.0)
        assertEquals(2, Store.settings.salaryDay)
        // Saved, and the button goes once the settings match.
        assertTrue(File(rule.activity.filesDir, "littup.json").readText().contains("\"salaryDay\":2"))
        // The offer only shows while the detected values differ from the saved ones.
        rule.onNodeWithText("Set as my salary and payday").assertDoesNotExist()
    }
}

