/*
 * Drives MainActivity under Robolectric to check the app shell: Home on launch, switching tabs,
 * routing through the "go" extra into the tag screen, Maya and the cash sheet, and the lock.
 * Before each test, freshInstall runs. Each test then feeds bank messages through
 * SmsReceiver.onReceive or Store.ingest, before or after building the activity, and asserts on
 * text in the Compose tree. Routes sent to an activity that is already running go through
 * ActivityController.newIntent, so the same activity gets the second intent.
 */
package app.velletra

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.velletra.SmsKit.FED
import app.velletra.SmsKit.debit
import app.velletra.SmsKit.smsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The app shell, driven through MainActivity: the tabs, Home, the tag screen, the routes and the lock. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The empty rule has no activity of its own; it reads the Compose content of whatever activity
     * start builds, so no node lookup works before start has run.
     */
    @get:Rule val ui = createEmptyComposeRule()

    // The app's sample messages (Setup, Messages), to payees it does not know, so they wait for a tag.
    private val upi = "Rs 800.00 debited from A/c XX4521 on 10-11-26 to SHARMA TRADERS via UPI. Ref 6123984. -SBI"
    private val card = "INR 349.00 spent on Axis Bank Card XX1234 at KHAN BROS on 10-Nov-26. Avl limit INR 61,200."

    /**
     * Runs before every test, so no test sees payments, tags or settings stored by an earlier one.
     */
    @Before fun fresh() = freshInstall(app)

    /**
     * setup takes the activity through create, start and resume, so its content is drawn when this
     * returns. The controller is returned so that a test can send it further intents.
     */
    private fun start(go: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent(go)).setup()

    /**
     * With no route, no extra is put, which is a plain launch.
     */
    private fun intent(go: String?) = Intent(app, MainActivity::class.java).apply { go?.let { putExtra("go", it) } }

    /** A bank SMS as the phone hands it over, to SmsReceiver. */
    private fun sms(body: String) = SmsReceiver().onReceive(app, smsIntent(FED, body))

    /**
     * Matches exact text and takes the first match, so the check passes when the text shows
     * anywhere, even on several nodes at once.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text).onFirst().assertExists()

    /**
     * A fresh install shows ₹40,000 left. The single 800.00 debit makes that 40,000 − 800 =
     * 39,200, and its unknown payee adds a "to tag" line.
     */
    @Test fun startsOnHomeWithFiveTabsAndSalaryLeftFollowsABankSms() {
        start()
        shows("Your money this month"); shows("₹40,000 left")
        sms(upi)
        shows("₹39,200 left"); shows("to tag")
        // Each tab draws its own screen, and Home comes back.
        ui.onNodeWithText("Money").performClick(); shows("Cards, banks and wallets")
        ui.onNodeWithContentDescription("Maya").performClick(); shows("Maya and her team")
        ui.onNodeWithText("Insights").performClick(); shows("Your picture.")
        ui.onNodeWithText("More").performClick(); shows("Settings")
        // More than one node can carry "Home", so the first one is clicked.
        ui.onAllNodesWithText("Home").onFirst().performClick(); shows("₹39,200 left")
    }

    @Test fun tagScreenTagsOrIgnoresEachPayment() {
        // Both payments are stored before launch, so the tag screen counts both on its first draw.
        sms(upi); sms(card)
        start("tag"); shows("2 to tag")
        // Ignoring the first payment takes the count from 2 to 1. Tapping Fuel then tags the
        // other, which empties the list.
        ui.onAllNodesWithText("Not an expense").onFirst().performClick()
        shows("1 to tag")
        ui.onNodeWithText("Fuel").performClick()
        shows("Everything is tagged.")
        // A set is compared, so the order of Store.txns does not matter.
        assertEquals(setOf(Status.IGNORED, Status.TAGGED), Store.txns.map { it.status }.toSet())
        ui.onNodeWithText("‹ Home").performClick()
        // Counting nodes (not asserting one) checks that the "to tag" line shown at the start has
        // left Home.
        assertEquals(0, ui.onAllNodesWithText("to tag").fetchSemanticsNodes().size)
    }

    @Test fun routesOpenMayaAndTheCashSheet() {
        val c = start("maya"); shows("Maya and her team")
        // A widget tap on the running app: Home with the cash sheet open.
        c.newIntent(intent("cash")); shows("Cash spend"); shows("Your money this month")
    }

    @Test fun teamBriefOnHomeOpensTheTeamView() {
        // The flag is saved before launch, so Home reads it on its first draw.
        Agents.store.briefOn = true; Agents.save()
        start(); ui.scrollTo("Team brief")
        ui.onNodeWithText("Team brief").performClick()
        shows("Advisory. They flag, explain and coach, you stay in charge")
    }

    @Test fun mayaAndCashRoutesCloseTheTagScreen() {
        val c = start("tag")
        c.newIntent(intent("maya")); shows("Maya and her team")
        // Tag followed at once by cash still ends on Home, so the cash route also closes the tag
        // screen.
        c.newIntent(intent("tag")); c.newIntent(intent("cash")); shows("Your money this month")
    }

    @Test fun tagScreenOffersThisPeriodsAutoTaggedPaymentForANewTag() {
        // A current timestamp puts the payment in this period. It is tagged automatically, which
        // the "0 to tag" below shows.
        Store.ingest(FED, debit("450.00", "SWIGGY", "412345678904"), System.currentTimeMillis())
        start("tag"); shows("0 to tag")
        ui.onNodeWithText("Shopping").performClick()
        // Tapping a tag replaces the automatic one, and tagBy records the user.
        assertEquals("Shopping" to "user", Store.txns.single().let { it.tag to it.tagBy })
    }

    @Test fun lockShowsUntilAConfirmedUnlock() {
        Agents.store.lockOn = true; Agents.save()
        // The lock needs both lockOn and a device that reports a secure keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The shadow of the started activity records each startActivityForResult, so the unlock
        // request can be answered by hand.
        val sa = shadowOf(start().get())
        shows("MoneyTrail is locked")
        // A cancelled unlock leaves the lock up. nextStartedActivityForResult consumes the
        // request, so the Unlock tap below must raise a new one.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shows("MoneyTrail is locked")
        ui.onNodeWithText("Unlock").performClick()
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        shows("Your money this month")
    }

    @Test fun lockStaysWhenThePhonesUnlockCannotOpen() {
        Agents.store.lockOn = true; Agents.save()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // With this on, Robolectric throws for an intent no activity resolves, so starting the
        // unlock fails. The lock stays and a toast explains why.
        shadowOf(app).checkActivities(true)     // no activity answers the unlock intent
        start()
        shows("MoneyTrail is locked")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't open the phone's unlock"))
    }
}
