/*
 * Drives the Team screen under the Maya tab: switching an agent off, the news feed and questions
 * about it, an agent's AI note switch and memory, and the privacy preview at two mask levels. The
 * fresh resource runs freshInstall with the Stubs key and the OpenAI and news URLs before the
 * compose rule launches MainActivity. The helpers open Team, scroll the first scrollable list,
 * poll for text for up to 15 s, and pick a control by its vertical closeness to a label. saved()
 * reads agents.json again, so the assertions check what was written to disk, not what is held in
 * memory.
 */
package app.velletra

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.velletra.agents.AgentStore
import app.velletra.engine.MaskLevel
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Maya tab's Team, News and Privacy views, driven through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TeamNewsPrivacyTest {
    /**
     * This is a getter, so the application context is fetched on every use, including inside the
     * rule before the activity exists.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Before the activity starts: Store and Agents load afresh from this test's empty files, pointed at the stand-ins. */
    private val fresh = object : ExternalResource() {
        // Only the key and two URLs are set; every other Settings field keeps its constructor
        // default, and no Maya URL or token is given.
        override fun before() = freshInstall(app, Settings(openAiKey = Stubs.KEY,
            openAiUrl = Stubs.openAi + "/v1/chat/completions", newsUrl = Stubs.news + "/rss/search"))
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The fresh resource is outer, so the reset finishes before MainActivity starts.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    private fun openTeam() {
        rule.onNodeWithContentDescription("Maya").performClick()
        rule.onNodeWithText("Team").performClick()
    }

    /**
     * Throws if no node matches, and waitFor relies on that to know when to keep polling.
     */
    private fun scrollTo(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))

    /** Waits until [text] is in the list, scrolled into view. */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // runCatching turns each failed scroll into false, so waitUntil retries. After 15 000 ms
        // waitUntil throws a timeout instead.
        runCatching { scrollTo(text, substring) }.isSuccess
    }

    /** The node matching [what] nearest in height to [text]: the list's cards share one semantics parent. */
    private fun beside(text: String, what: SemanticsMatcher = isToggleable()): SemanticsNodeInteraction {
        // onNodeWithText needs exactly one match for the label. If the label matches more than one
        // node, this call fails.
        val y = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        // Example: with the label centred at y 400 and switches at 380 and 520, the differences
        // are 20 and 120, so the first switch wins. minBy throws if no node matches.
        val id = rule.onAllNodes(what).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        // Builds an interaction that matches only the semantics node with that id.
        return rule.onNode(SemanticsMatcher("node $id") { it.id == id })
    }

    /**
     * Builds a new AgentStore from the file rather than using Agents.store, so the result shows
     * only what was saved.
     */
    private fun saved() = AgentStore(File(app.filesDir, "agents.json")).apply { load() }

    private fun ask(q: String) {
        scrollTo("Ask about the news")
        // The input field is found by its placeholder text, so it must still be empty and unique
        // on screen.
        rule.onNodeWithText("What does this mean for my holdings?").performTextInput(q)
        rule.onNodeWithText("Ask").performClick()
    }

    @Test fun switchingAnAgentOffIsSavedAndHerRunSaysSheIsOff() {
        openTeam()
        val zoyaRole = "News about companies you pay and stocks you hold."
        scrollTo(zoyaRole)
        // The switch must start on; the click turns it off. The second beside call then checks the
        // new state.
        beside(zoyaRole).assertIsOn().performClick()
        beside(zoyaRole).assertIsOff()
        assertFalse(saved().isOn("zoya"))

        // Her card's News button; the view fetches quietly on first open, then she is asked.
        rule.onNodeWithText("News").performClick()
        waitFor("SBI Card revises reward points", substring = true)
        ask("What does the SBI Card news mean for me?")
        // Zoya's reply to the question comes after the news has loaded and states that she is off.
        waitFor("Zoya is switched off.")
    }

    @Test fun reviewNewsListsTheFeedAndAQuestionAboutItGetsAnAnswer() {
        // Fetched an hour ago with nothing kept: opening News waits out the six hours, Review forces a fetch.
        Agents.store.newsTime = System.currentTimeMillis() - 3_600_000L; Agents.save()
        openTeam()
        scrollTo("News")
        rule.onNodeWithText("News").performClick()
        waitFor("No news yet, add a company above.")
        scrollTo("Review news now")
        rule.onNodeWithText("Review news now").performClick()
        // Review forces a fetch, so the headline appears even though the empty view was shown
        // first.
        waitFor("SBI Card revises reward points on rent and wallet payments")
        ask("What does the SBI Card news mean for me?")
        // Her answer shows under the question, as noted in the team log.
        rule.waitUntil(15_000) { Agents.store.log.firstOrNull()?.run { agent == "zoya" && !text.startsWith("Answered") } == true }
        // Her answer must appear on screen; substring matching allows it to sit inside a longer
        // text node.
        waitFor(Agents.store.log.first().text, substring = true)
    }

    @Test fun headlinesAreRatedFromTheirWordsOnlyWithAKey() {
        // The key is cleared before the view opens, so the quiet fetch on open runs without one.
        Store.saveSettings(Store.settings.copy(openAiKey = ""))
        openTeam(); scrollTo("News")
        rule.onNodeWithText("News").performClick()
        // With no key the quiet fetch on opening brings the headlines unrated.
        waitFor("SBI Card revises reward points on rent and wallet payments")
        assertEquals(0, rule.onAllNodesWithText(" impact", substring = true).fetchSemanticsNodes().size)
        // The key is restored before Review, so only the forced fetch can rate the headlines.
        Store.saveSettings(Store.settings.copy(openAiKey = Stubs.KEY))
        scrollTo("Review news now"); rule.onNodeWithText("Review news now").performClick()
        // Each headline's review is kept with it in the news cache, and shown.
        rule.waitUntil(15_000) { Team.news().all { it.why.isNotEmpty() } }
        // The first cached item must show both its why text and its "<impact> impact" label.
        val n = Team.news().first()
        waitFor(n.why); rule.onAllNodesWithText("${n.impact} impact").onFirst().assertExists()
    }

    @Test fun arjunsAiNoteSwitchIsSavedAndForgetClearsHisMemory() {
        // The memory is seeded before Team opens, so it is on screen before Forget is tapped.
        Agents.store.memory["arjun"] = "Saving for a bike"
        openTeam()
        val sees = "Can see: totals, limits and goals"
        scrollTo(sees)
        // Clicks the "More" button that has the Button role and sits closest to Arjun's "Can see"
        // line, which opens his details.
        beside(sees, hasText("More") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        val note = "Note on each new payment with AI"
        scrollTo(note)
        // The note switch starts off and is turned on. The saved watchAi must then be true.
        beside(note).assertIsOff().performClick()
        beside(note).assertIsOn()
        assertTrue(saved().watchAi)
        scrollTo("Forget")
        rule.onNodeWithText("Forget").performClick()
        // Forget must remove the memory both from the screen and from the saved store.
        assertEquals(0, rule.onAllNodesWithText("Saving for a bike").fetchSemanticsNodes().size)
        assertNull(saved().memory["arjun"])
    }

    @Test fun thePreviewListsNoTimeThatIsSentAsItIs() {
        openTeam()
        scrollTo("What goes to the AI")
        rule.onNodeWithText("What goes to the AI").performClick()
        scrollTo("SENT TO OPENAI")
        // Nothing has been ingested since the reset, so the preview reports no personal details.
        rule.onNodeWithText("No personal details found yet.").assertExists()
    }

    @Test fun strictChangesThePreviewAndIsStillChosenAfterARestart() {
        val now = System.currentTimeMillis()
        // The pattern matches the "on dd-MM-yyyy HH:mm" part of the message, so the payment is
        // dated now.
        val day = java.text.SimpleDateFormat("dd-MM-yyyy HH:mm").format(java.util.Date(now))
        Store.ingest("VM-FEDBNK-S", "Debited Rs 450.00 from a/c XX1234 on $day via UPI to SWIGGY LTD.Ref 412345678901.Bal Rs 10,000.00", now)
        openTeam()
        scrollTo("What goes to the AI")
        rule.onNodeWithText("What goes to the AI").performClick()
        scrollTo("SENT TO OPENAI")
        // At the level set after freshInstall, the preview shows no [SHOP_1] token for the payee.
        assertEquals(0, rule.onAllNodesWithText("[SHOP_1]").fetchSemanticsNodes().size)
        scrollTo("Strict")
        // onFirst is used because more than one node can read "Strict".
        rule.onAllNodesWithText("Strict").onFirst().performClick()
        scrollTo("SENT TO OPENAI")
        waitFor("[SHOP_1]")

        // Restart: the agents' store is read again from its file.
        restart(app)
        // restart(app) runs before the activity is recreated, so the new activity sees the state
        // read again.
        rule.activityRule.scenario.recreate()
        // STRICT survives the reload, and the preview shows [SHOP_1] again.
        assertEquals(MaskLevel.STRICT, Privacy.level())
        openTeam()
        scrollTo("What goes to the AI")
        rule.onNodeWithText("What goes to the AI").performClick()
        scrollTo("SENT TO OPENAI")
        waitFor("[SHOP_1]")
    }
}
