/*
 * Drives the More tab's pages through MainActivity: the monthly limit, OpenAI key testing, backup
 * and restore, the app lock, built-in meme clips, and the Maya connection test. The order 0 rule
 * resets to a fresh install whose OpenAI and news URLs point at the Stubs servers. It runs before
 * the order 1 rule launches the activity, so the activity starts on reset state. Private helpers
 * open a page, find the control that shares a row with a title by comparing bounds, wait for text
 * that arrives later, and answer the file picker a page opened.
 */
package app.velletra

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.velletra.agents.AgentStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The More tab, driven through MainActivity against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    /**
     * The application context, the same one the activity's files live under.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()

    /** The app's objects outlive a test: start them again on an empty files folder, as a new install. */
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        // Runs before the activity starts, because the order 0 rule wraps the order 1 rule.
        override fun before() =
            freshInstall(app, Settings(openAiUrl = Stubs.openAi + "/v1/chat/completions", newsUrl = Stubs.news + "/rss/search"))
    }

    /**
     * Launches MainActivity only after fresh has prepared Store, Agents and the settings.
     */
    @get:Rule(order = 1)
    val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Each page is reached from the More tab by scrolling its title into view and clicking it.
     */
    private fun open(page: String) {
        ui.onNodeWithText("More").performClick()
        scrollTo(page)
        ui.onNodeWithText(page).performClick()
    }

    /**
     * Scrolls the single scrollable node on screen. If several are present, onNode fails.
     */
    private fun scrollTo(text: String) = ui.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** The control of [kind] on the row titled [title] (the first such title on screen). */
    private fun rowOf(title: String, kind: SemanticsMatcher): SemanticsNodeInteraction {
        // Uses the first node with the title, because the same text can appear more than once.
        val r = ui.onAllNodesWithText(title).onFirst().fetchSemanticsNode().boundsInRoot
        // Any node of the wanted kind that overlaps the title vertically counts. For a title
        // spanning 100..140, a switch at 110..150 matches. Exactly one such node must exist.
        return ui.onNode(kind and SemanticsMatcher("on the row of $title") { n ->
            n.boundsInRoot.top < r.bottom && n.boundsInRoot.bottom > r.top })
    }

    /**
     * Polls for up to 15 s, since the results checked here come back from requests to the Stubs
     * servers.
     */
    private fun waitFor(text: String) = ui.waitUntil(15_000) {
        ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the file picker the page just opened with [uri]. */
    private fun pick(uri: Uri) {
        // Answers the most recent request for a result. The recorded intent is consumed, so each
        // pick answers one picker.
        val sa = shadowOf(ui.activity)
        val asked = sa.nextStartedActivityForResult
        // RESULT_OK with the uri as data acts as the user choosing that document.
        sa.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the app finish reading or writing the file before the test checks toasts and files.
        ui.waitForIdle()
    }

    /**
     * The new limit must be held in memory, written under "settings" in the JSON file, and used by
     * the allowance and the Insights chart.
     */
    @Test fun monthlyLimitIsSavedAndUsed() {
        open("Money and limits")
        scrollTo("Monthly limit")
        // Replacing the text is enough to save. No save button is pressed.
        rowOf("Monthly limit", hasSetTextAction()).performTextReplacement("12000")
        ui.waitForIdle()
        assertEquals(12000.0, Store.settings.monthLimit, 0.0)
        val saved = JSONObject(File(app.filesDir, "littup.json").readText()).getJSONObject("settings")
        assertEquals(12000.0, saved.getDouble("monthLimit"), 0.0)
        // Nothing spent yet, so the day's allowance spreads the new limit over the days left.
        assertEquals(12000.0 / Store.daysLeft(), Store.dailyAllowance(), 0.01)
        ui.onNodeWithText("Insights").performClick()
        // This scroll only succeeds if the chart label shows the new limit.
        scrollTo("Dashed line = monthly limit (₹12,000).")
    }

    @Test fun testKeyPassesWithTheRightKeyAndFailsWithAWrongOne() {
        open("Maya and AI")
        scrollTo("Use AI for new shops")
        // The test turns the AI switch on before it reaches the key field.
        rowOf("Use AI for new shops", isToggleable()).performClick()
        scrollTo("OpenAI key")
        ui.onNodeWithText("OpenAI key").performTextInput(Stubs.KEY)
        scrollTo("Test key")
        ui.onNodeWithText("Test key").performClick()
        // The right key gets a reply that tags Swiggy. The reply is awaited because it arrives
        // later.
        waitFor("Works. Swiggy was tagged")
        ui.onNodeWithText("OpenAI key").performTextReplacement("sk-wrong")
        // A changed key is stored as soon as it is typed.
        assertEquals("sk-wrong", Store.settings.openAiKey)
        ui.onNodeWithText("Test key").performClick()
        // The wrong key gets a 401, and the message shows that status.
        waitFor("Failed: Key rejected (401)")
    }

    @Test fun backupThenRestoreBringsBackATaggedPayment() {
        // A card spend SMS, parsed into a transaction. !! asserts that ingest returned one.
        val t = Store.ingest("AX-AXISBK", "INR 349.00 spent on Axis Bank Card XX1234 at ZOMATO on 10-Nov-26. Avl limit INR 61,200.",
            System.currentTimeMillis())!!
        Store.tag(t.id, "Food")
        // The key is set before backing up so the test can check it stays out of the file.
        Store.saveSettings(Store.settings.copy(openAiKey = "sk-private"))
        open("Privacy and backup")
        val file = File(app.cacheDir, "backup.json")
        ui.onNodeWithText("Back up to a file").performClick()
        // The picked file is the backup's destination.
        pick(Uri.fromFile(file))
        assertEquals("Backed up", ShadowToast.getTextOfLatestToast())
        // The backup holds no OpenAI key.
        assertFalse(file.readText().contains("sk-private"))

        // Changed after the backup, so a working restore must bring "Food" back.
        Store.tag(t.id, "Shopping")
        ui.onNodeWithText("Restore from a file").performClick()
        pick(Uri.fromFile(file))
        assertEquals("Restored", ShadowToast.getTextOfLatestToast())
        assertEquals("Food", Store.txns.single { it.id == t.id }.tag)
        // The key survives the restore even though the backup does not carry it.
        assertEquals("sk-private", Store.settings.openAiKey)

        // A file that is not a backup leaves the ledger as it was.
        val other = File(app.cacheDir, "other.json").apply { writeText("{}") }
        ui.onNodeWithText("Restore from a file").performClick()
        pick(Uri.fromFile(other))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not restore"))
        // A failed restore leaves the earlier tag in place.
        assertEquals("Food", Store.txns.single { it.id == t.id }.tag)

        // On a new phone nothing is saved yet, and the backup restores all the same.
        File(app.filesDir, "littup.json").delete()
        ui.onNodeWithText("Restore from a file").performClick()
        pick(Uri.fromFile(file))
        assertEquals("Restored", ShadowToast.getTextOfLatestToast())
    }

    @Test fun turningTheLockOnLocksTheNextStart() {
        open("Privacy and backup")
        // The switch is found on the App lock row by bounds.
        rowOf("App lock", isToggleable()).performClick()
        // A new AgentStore reads agents.json, proving lockOn was written to disk and not only set
        // in memory.
        assertTrue(AgentStore(File(app.filesDir, "agents.json")).apply { load() }.lockOn)
        // Marks the device as having a secure lock screen before the activity is recreated. That
        // is the condition this test sets for the lock to show.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Recreating the activity acts as the app's next start.
        ui.activityRule.scenario.recreate()
        ui.onNodeWithText("MoneyTrail is locked").assertExists()
        // While locked, the tab bar is not shown.
        ui.onNodeWithText("More").assertDoesNotExist()
    }

    @Test fun builtInMemesAreListedAndOnePlays() {
        open("Desi memes")
        scrollTo("Alia Bhatt: mar jaega tu")
        // All four built-in clips carry the "Built in" label.
        assertEquals(4, ui.onAllNodesWithText("Built in").fetchSemanticsNodes().size)
        // The clip is copied out of the app's assets, then played from there.
        val clip = File(app.filesDir, "memes/chatur.mp4").absolutePath
        // Registers the copied clip with ShadowMediaPlayer: a duration of 1000 ms and no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(1000, 0))
        rowOf("Chatur: hey, what the hell is going on", hasText("Play")).performClick()
        // While the clip plays, the row's button reads Stop.
        ui.onNodeWithText("Stop").assertExists()
    }

    @Test fun testConnectionReachesTheComputerAndNeedsAnAddress() {
        open("Maya and AI")
        scrollTo("Test connection")
        // Without an address the test button is disabled.
        ui.onNodeWithText("Test connection").assertIsNotEnabled()
        // A trailing slash is typed on purpose.
        ui.onNodeWithText("Maya address", substring = true).performTextInput(Stubs.maya + "/")
        ui.onNodeWithText("Maya token").performTextInput(Stubs.TOKEN)
        // The saved address has the trailing slash removed.
        assertEquals(Stubs.maya, Store.settings.mayaUrl)
        ui.onNodeWithText("Test connection").performClick()
        waitFor("Connected. Maya is awake.")
    }
}
