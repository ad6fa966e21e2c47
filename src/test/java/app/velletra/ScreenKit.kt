package app.velletra

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode

/** A new process: Store and Agents load again from the app's files (their init runs once per process). */
fun restart(app: Context) { unload(); Store.init(app); Agents.init(app) }

/** A new install before its first start: the app's files gone, the ledger empty, Store and Agents not loaded yet. */
fun coldStart(app: Context) {
    app.filesDir.deleteRecursively(); app.filesDir.mkdirs()
    Store.txns.clear(); Store.merchantTags.clear(); Store.payeeRules.clear(); Store.accounts.clear(); Store.settings = Settings()
    unload()
}

/** A new install, started, with [settings]. */
fun freshInstall(app: Context, settings: Settings = Settings()) {
    coldStart(app); restart(app); Store.saveSettings(settings)
    AskBus.locked = false; AskBus.page = null; AskBus.showTag = false; AskBus.tabRequest = null; AskBus.cashRequest = false
}

private fun unload() = listOf(Store::class.java to "loaded", Agents::class.java to "ready").forEach { (c, f) ->
    c.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false) }

/** The texts after [label] in its row. */
fun SemanticsNodeInteractionsProvider.rowOf(label: String, n: Int = 1): List<String> {
    val sibs = onNodeWithText(label).fetchSemanticsNode().parent!!.children
        .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "" }
    val i = sibs.indexOf(label)
    return sibs.subList(i + 1, i + 1 + n)
}

fun SemanticsNodeInteractionsProvider.scrollTo(text: String) =
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
