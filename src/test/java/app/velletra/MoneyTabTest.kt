/*
 * Seeds three current-period messages for the Federal account ending 1234: two UPI food debits and
 * an IMPS credit, one hour apart. It then opens that account's statement from the Money tab. The
 * tests check the opening and closing balances and the totals. They also check search by merchant,
 * tag and plain amount, and the In filter and how it carries across accounts. Finally they check
 * the month share text and the CSV export, which goes through the system document picker and is
 * checked under a comma-decimal locale.
 */
package app.velletra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.format.TextStyle
import java.util.Locale

/** The Money tab driven through MainActivity: an account's statement, its search and the CSV export. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MoneyTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The account as the app labels it: bank name plus the last four digits of XX1234.
     */
    private val acct = "Federal ··1234"

    @Before fun bankSms() {
        freshInstall(rule.activity)
        // One hour into the current period. The next messages follow at +1 h and +2 h, which fixes
        // oldest-to-newest order.
        val t = Store.periodRange(0).first + 3_600_000
        Store.ingestMany(listOf(
            Triple("VM-FEDBNK-S", "Debited Rs 1,450.00 from a/c XX1234 on 02-12-2026 10:22 via UPI to SWIGGY LTD.Ref 412345678901.Bal Rs 10,000.00", t),
            Triple("VM-FEDBNK-S", "Debited Rs 300.00 from a/c XX1234 on 02-12-2026 11:22 via UPI to ZOMATO.Ref 412345678902.Bal Rs 9,700.00", t + 3_600_000),
            Triple("VM-FEDBNK-S", "Rs 5,000.00 credited to your A/c XX1234 via IMPS on 02-12-2026. Ref no 998877665544. Bal:Rs 14,700.00", t + 7_200_000),
        ))
        // Matching text and a click action together picks the tab rather than any other "Money"
        // text.
        rule.onNode(hasText("Money") and hasClickAction()).performClick()
        // The account row may sit below the fold, so it is scrolled into composition before the
        // click.
        rule.scrollTo(acct)
        rule.onNodeWithText(acct).performClick()
        rule.waitForIdle()
    }



    /**
     * Every figure comes from the three seeded messages. Search then narrows the same list.
     */
    @Test fun statementShowsRowsTotalsAndSearch() {
        // Balances run back from the oldest row: 10,000 after a 1,450 debit opened at 11,450.
        assertEquals(listOf("₹11,450"), rule.rowOf("Opening balance"))
        // 1,450 + 300 = 1,750. The credit is not spending.
        assertEquals(listOf("₹1,750"), rule.rowOf("Spent"))
        assertEquals(listOf("₹5,000"), rule.rowOf("Money in from others"))
        // The last message's balance: 9,700 + 5,000 = 14,700.
        assertEquals(listOf("₹14,700"), rule.rowOf("Closing balance"))
        rule.scrollTo("IMPS credit")
        // Reads as shown over total. With no search, all 3 rows show.
        rule.onNodeWithText("3 of 3").assertExists()
        rule.onNodeWithText("-₹1,450").assertExists()
        rule.onNodeWithText("+₹5,000").assertExists()

        val field = rule.onNode(hasSetTextAction())
        // A lower-case fragment finds the merchant, which is shown title-cased from "SWIGGY LTD".
        field.performTextInput("swig")
        rule.onNodeWithText("1 of 3").assertExists()
        rule.onNodeWithText("Swiggy Ltd").assertExists()
        rule.onNodeWithText("Zomato").assertDoesNotExist()
        // A tag matches too: both food payments, not the credit.
        field.performTextClearance(); field.performTextInput("food")
        // Both debits carry the Food tag, which matches here just like a name does.
        rule.onNodeWithText("2 of 3").assertExists()
        rule.onNodeWithText("IMPS credit").assertDoesNotExist()
        field.performTextClearance(); field.performTextInput("zzz")
        // The total stays 3 while nothing matches, and the empty-state text replaces the rows.
        rule.onNodeWithText("0 of 3").assertExists()
        rule.onNodeWithText("Nothing matches your search.").assertExists()
        // The In filter with an empty search keeps only money that came in.
        field.performTextClearance()
        // The chip filters by direction. Only the IMPS credit is money in.
        rule.onNodeWithText("In").performClick()
        rule.onNodeWithText("1 of 3").assertExists()
        rule.onNodeWithText("IMPS credit").assertExists()
    }

    /**
     * The previous month has no messages, so the shared summary is only the header and the empty
     * line.
     */
    @Test fun shareMonthSendsThePickedMonthsSummary() {
        rule.onNodeWithText("All accounts").performClick()
        val last = Store.periodStartDate(1)
        // The month picker labels months with the short English name and the year.
        rule.onNodeWithText(last.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " ${last.year}").performClick()
        rule.onNodeWithText("Share month").performClick()
        // The header uses the full month name inside asterisks. The test reads the sent text back
        // through Phones.
        assertEquals("*MoneyTrail – ${last.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${last.year}*\n\nNo transactions yet.",
            Phones(rule.activity.application).shared())
    }

    @Test fun theDirectionChipsShowTheFilterOnAnotherAccount() {
        // This debit is for a second account, XX9876, so "Federal ··9876" appears in the account
        // picker.
        Store.ingest("VM-FEDBNK-S", "Debited Rs 100.00 from a/c XX9876 on 02-12-2026 10:22 via UPI to ZOMATO.Ref 412345678909.Bal Rs 900.00",
            Store.periodRange(0).first)
        rule.onNodeWithText("In").performClick()
        rule.onNodeWithText("All accounts").performClick()
        rule.onNodeWithText("Federal ··9876").performClick()
        // The In chip chosen on the first account is still selected after switching, so the filter
        // belongs to the screen rather than to one account.
        rule.onNodeWithText("In").assertIsSelected()
    }

    @Test fun aPlainAmountFindsItsRow() {
        // "1450" has no comma or decimals, yet it still matches the 1,450.00 debit.
        rule.onNode(hasSetTextAction()).performTextInput("1450")
        rule.onNodeWithText("1 of 3").assertExists()
    }

    @Test fun csvExportWritesRowsToPickedFile() {
        // The CSV button asks the system for a document to create. The test answers in place of
        // the picker.
        rule.onNodeWithText("CSV").performClick()
        rule.waitForIdle()
        val act = rule.activity
        // Robolectric records the request instead of opening a picker. This takes the recorded
        // intent.
        val asked = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        // The suggested file name starts with the account label and ends in .csv.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE)!!.let { it.startsWith(acct) && it.endsWith(".csv") })
        val uri = Uri.parse("content://app.velletra.test/statement.csv")
        val out = ByteArrayOutputStream()
        // Anything the app writes to this uri through the content resolver lands in out.
        shadowOf(act.contentResolver).registerOutputStream(uri, out)
        // Written the same where the decimal separator is a comma.
        val was = Locale.getDefault(); Locale.setDefault(Locale.GERMANY)
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        Locale.setDefault(was)
        // trim drops the final newline, so no empty last line is counted.
        val lines = out.toString(Charsets.UTF_8).trim().lines()
        assertEquals("Date,Description,Type,Tag,Debit,Credit,Balance", lines[0])
        // Oldest first, debits and credits in their own columns.
        assertEquals(4, lines.size)
        // Only the end of each line is checked, because the date column depends on when the test
        // runs.
        assertTrue(lines[1], lines[1].endsWith(",Swiggy Ltd,SPEND,Food,1450.00,,10000.00"))
        assertTrue(lines[2], lines[2].endsWith(",Zomato,SPEND,Food,300.00,,9700.00"))
        assertTrue(lines[3], lines[3].endsWith(",IMPS credit,INCOME,Income,,5000.00,14700.00"))
    }
}

