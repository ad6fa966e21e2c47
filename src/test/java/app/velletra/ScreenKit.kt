package app.velletra

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import java.io.File

/** A new process: Store and Agents load again from the app's files (their init runs once per process). */
fun restart(app: Context) {
    listOf(Store::class.java to "loaded", Agents::class.java to "ready").forEach { (c, f) ->
        c.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false) }
    Store.init(app); Agents.init(app)
}

/** A new install: the app's files gone, Store and Agents loaded again (their init runs once per process), with [settings]. */
fun freshInstall(app: Context, settings: Settings = Settings()) {
    app.filesDir.deleteRecursively(); app.filesDir.mkdirs()
    Store.txns.clear(); Store.merchantTags.clear(); Store.payeeRules.clear(); Store.accounts.clear()
    restart(app); Store.saveSettings(settings)
    AskBus.locked = false; AskBus.page = null; AskBus.showTag = false; AskBus.tabRequest = null; AskBus.cashRequest = false
}

/** A cold start's ledger: the app's files gone and Store loaded again (its init runs once per process). */
fun freshStore(ctx: Context) {
    File(ctx.filesDir, "littup.json").delete()
    Store::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
    Store.txns.clear(); Store.merchantTags.clear(); Store.payeeRules.clear(); Store.accounts.clear()
    Store.settings = Settings()
    Store.init(ctx)
}

/** The texts after [label] in its row. */
fun SemanticsNodeInteractionsProvider.rowOf(label: String, n: Int = 1): List<String> {
    val sibs = onNodeWithText(label).fetchSemanticsNode().parent!!.children
        .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "" }
    val i = sibs.indexOf(label)
    return sibs.subList(i + 1, i + 1 + n)
}

fun SemanticsNodeInteractionsProvider.scrollTo(text: String) =
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
