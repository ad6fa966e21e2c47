/*
 * Drives the Maya tab of MainActivity on a 400 × 900 dp screen, with the chat URL aimed at
 * Stubs.openAi. fresh resets the ledger, settings, agent store and AskBus, then opens the tab.
 * Questions are typed into the one text field and sent with the last clickable node beside it, and
 * waitFor awaits the answer. Some checks read agents.json or restart, to show that an apply or
 * undo was saved.
 */
package app.velletra

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.velletra.agents.AgentStore
import app.velletra.agents.Msg
import java.io.File
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Maya tab driven through MainActivity, against the OpenAI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ChatTest {
    /**
     * This rule launches MainActivity before the test body runs, so fresh resets state under an
     * activity that is already on screen.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Objects outlive a test in this JVM, so start from an empty ledger and agent store. */
    private fun fresh(key: String, answer: Msg? = null) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Store.txns.clear()
        // A new Settings sets only the key and the URL; every other setting takes its default.
        Store.saveSettings(Settings(openAiKey = key, openAiUrl = Stubs.openAi + "/v1/chat/completions"))
        // A new AgentStore on agents.json replaces the current one. Given an answer, it starts
        // with one conversation holding that message.
        Agents.store = AgentStore(File(app.filesDir, "agents.json")).apply { answer?.let { add(newConv(), it) } }
        // Clears what AskBus carries, so no question, view or page from an earlier test reaches
        // this one.
        AskBus.pending = null; AskBus.mayaView = null; AskBus.page = null; AskBus.showTag = false
        rule.onNodeWithContentDescription("Maya").performClick()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun typedQuestionGetsAnswerWithSuggestionThatAppliesAndUndoes() {
        fresh(Stubs.KEY)
        rule.onNode(hasSetTextAction()).performTextInput("Please propose a daily cap of 500 rupees")
        // The send button is taken as the last clickable sibling of the text field.
        rule.onNode(hasSetTextAction()).onSiblings().filter(hasClickAction()).onLast().performClick()
        waitFor("How I know")
        rule.onNodeWithText("Set daily cap to ₹500").assertExists()
        rule.onNodeWithText("Sent masked", substring = true).assertExists()
        // The question and the answer make 2 messages in the current conversation.
        assertEquals(2, Agents.store.conv(Agents.store.current)!!.msgs.size)

        rule.onNodeWithText("Apply").performClick()
        rule.waitForIdle()
        assertEquals(500.0, Store.settings.dailyCap, 0.0)
        // A store loaded fresh from the file proves the applied list was written, not just kept in
        // memory.
        assertTrue(AgentStore(File(rule.activity.filesDir, "agents.json")).apply { load() }.applied.isNotEmpty())
        rule.onNodeWithText("Apply").assertDoesNotExist()

        rule.onNodeWithText("Undo last action").performClick()
        rule.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Undid"))
        rule.onNodeWithText("Apply").assertExists()
        rule.onNodeWithText("Undo last action").assertDoesNotExist()
        // Undone in the saved ledger too.
        restart(rule.activity)
        // After a restart, the cap read from saved settings is back to 0, so the undo was saved
        // too.
        assertEquals(0.0, Store.settings.dailyCap, 0.0)
    }

    @Test fun aHandOffBringsTheTeammatesAnswerAsPlainText() {
        fresh(Stubs.KEY)
        rule.onNode(hasSetTextAction()).performTextInput("Ask agent Arjun for my forecast")
        rule.onNode(hasSetTextAction()).onSiblings().filter(hasClickAction()).onLast().performClick()
        waitFor("Sent masked")
        // Maya handed the task on, and Arjun's answer sits in hers as plain text, not escaped markup.
        assertTrue(Agents.store.log.any { it.text.startsWith("Handed a task to arjun") })
        val answer = Agents.store.conv(Agents.store.current)!!.msgs.last().text
        // The answer is the message text, and "&lt;" in it would mean the teammate's markup
        // arrived escaped.
        assertTrue(answer, "&lt;" !in answer)
    }

    @Test fun aReportTakesItsPagesHeightAgainAfterTheThemeFlips() {
        fresh(Stubs.KEY, Msg(false, "Spent", html = "<p>Spent ₹650</p>"))
        // Searches the view tree depth-first and returns the first WebView.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        rule.waitForIdle()
        val w = web(rule.activity.window.decorView)!!
        fun measured(dp: Int): Int {
            // Finishing the page makes the view run its script. The value passed to the callback
            // stands in as the page height in dp.
            shadowOf(w).webViewClient.onPageFinished(w, null)
            shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue("$dp")
            rule.waitForIdle()
            // measuredHeight is in pixels, so dividing by density and rounding gives dp again: 300
            // in, 300 back.
            return (w.measuredHeight / w.resources.displayMetrics.density).roundToInt()
        }
        assertEquals(300, measured(300))
        // The dark theme wraps the report anew: the same view loads it and takes its height.
        Store.saveSettings(Store.settings.copy(themeMode = 2)); rule.waitForIdle()
        // themeMode 2 reloads the report wrapped in the dark colours, into the same view w.
        assertTrue(shadowOf(w).lastLoadDataWithBaseURL.data.contains("#161615"))
        assertEquals(500, measured(500))
    }

    @Test fun noKeyShowsBrainCardThatOpensSettings() {
        // An empty key leaves no brain, so the tab shows the card instead of the chat.
        fresh("")
        rule.onNodeWithText("Maya needs a brain.").assertExists()
        rule.onNodeWithText("Open Settings").performClick()
        rule.onNodeWithText("My computer (Maya)").performClick()
        rule.onNodeWithText("Set the computer's address and token in Setup under Maya.").assertExists()
        rule.onNodeWithText("Cloud (OpenAI)").performClick()
        rule.onNodeWithText("OpenAI API key").performTextInput(Stubs.KEY)
        // Typing in the key field saves to Store.settings at once, with no save button.
        assertEquals(Stubs.KEY, Store.settings.openAiKey)
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText("Maya needs a brain.").assertDoesNotExist()
        rule.onNodeWithText("Hi, I'm Maya.").assertExists()
    }

    @Test fun newChatAppearsInHistoryAndDeletes() {
        fresh(Stubs.KEY)
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("No past chats yet.").assertExists()
        rule.onNodeWithText("＋ New chat").performClick()
        rule.onNodeWithText("Hi, I'm Maya.").assertExists()
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("New chat").assertExists()
        // Deleting the only chat empties both the History list and the store.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("New chat").assertDoesNotExist()
        rule.onNodeWithText("No past chats yet.").assertExists()
        assertTrue(Agents.store.convs.isEmpty())
    }
}
