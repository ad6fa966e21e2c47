/*
 * Runs the whole app under Robolectric and records, for each of five tabs, every visible text and
 * a screenshot. The chain runs the settings resource before the compose rule launches
 * MainActivity, so Store already holds the Stubs key, token and URLs when the activity starts. The
 * single test taps through More, Messages and "Add sample messages". It then clicks each tab in
 * turn, advances the test clock, prints the semantics tree through the recursive texts walk, and
 * writes a PNG that has real pixels because of NATIVE graphics mode.
 */
package app.velletra

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric with the stand-ins of stubs/ running, adds the app's sample bank
 * messages, then opens each of the five tabs: prints what it shows and saves target/screens/<tab>.png.
 * Not a test (surefire skips the name): `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    /**
     * Store.init must come before saveSettings. Copying Store.settings keeps every other saved
     * field and changes only the OpenAI, news and Maya endpoints and credentials. Reading the
     * Stubs properties here starts their python processes lazily.
     */
    private val settings = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            Store.init(app)
            Store.saveSettings(Store.settings.copy(openAiKey = Stubs.KEY, openAiUrl = Stubs.openAi + "/v1/chat/completions",
                newsUrl = Stubs.news + "/rss/search", mayaUrl = Stubs.maya, mayaToken = Stubs.TOKEN))
        }
    }
    private val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The settings resource is the outer rule, so its before() finishes before the inner compose
     * rule launches the activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(settings).around(ui)

    @Test fun start() {
        // More › Messages › "Add sample messages", as a user would.
        ui.onAllNodesWithText("More").onFirst().performClick()
        ui.onAllNodesWithText("Messages").onFirst().performClick()
        // Scrolls the first scrollable container until the button is composed, because clicking
        // only works on a node that exists in the tree.
        ui.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Add sample messages"))
        ui.onAllNodesWithText("Add sample messages").onFirst().performClick()
        // The path is relative to the JVM's working directory, and mkdirs does nothing if the
        // folder already exists.
        val dir = File("target/screens").apply { mkdirs() }
        for (tab in listOf("Home", "Money", "Maya", "Insights", "More")) {
            // The Maya tab is matched by its content description, not by a text node like the
            // other four tabs.
            if (tab == "Maya") ui.onNodeWithContentDescription("Maya").performClick()
            else ui.onAllNodesWithText(tab).onFirst().performClick()
            ui.mainClock.advanceTimeBy(2_000)     // the staggered entrances run on the test clock
            println("\n== $tab ==")
            // The unmerged tree is used so that each node reports only its own texts. isRoot may
            // match several roots, such as popups, and each one is walked.
            ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { texts(it) }
            val png = File(dir, "$tab.png")
            // The quality value of 100 has no effect for PNG, which is lossless.
            png.outputStream().use { ui.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved $png")
        }
    }

    /**
     * Walks the tree depth first and prints one line per node that has any non-blank Text,
     * EditableText or ContentDescription, joined by " | ". For example, Text ["₹500"] with
     * ContentDescription ["Maya"] prints "  ₹500 | Maya". The indent stays the same at every
     * depth.
     */
    private fun texts(n: SemanticsNode) {
        val c = n.config
        val line = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            c.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }
        if (line.isNotEmpty()) println("  " + line.joinToString(" | "))
        n.children.forEach { texts(it) }
    }
}
