package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.Cls
import app.velletra.engine.Goal

/**
 * Home: salary left, what needs you, the ways in to cash, splits, trips and family, this month's
 * categories, goals, answers pinned from Maya and what moved between your own accounts.
 */
@Composable
fun HomeScreen(smsOk: Boolean, askPerms: () -> Unit, openTag: () -> Unit, openMoney: () -> Unit) {
    val s = Store.settings
    // Goals and pins live in the agent store, which Compose does not observe; bumping pinRev
    // reads them again.
    val pinRev = remember { mutableIntStateOf(0) }
    val goals = remember(pinRev.intValue) { Agents.store.goals.toList() }
    val pins = remember(pinRev.intValue) { Agents.store.pins.toList() }
    val saveTo = remember { mutableStateOf<Goal?>(null) }
    val showReview = remember { mutableStateOf(false) }
    val reviews = Store.reviewGroups()
    // Categories with no spend are left out.
    val cats = Store.CATS.map { it to Store.catSpent(it) }.filter { it.second > 0.0 }
    LaunchedEffect(Unit) { Memes.onHome() }

    LazyColumn(contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
        item { ScreenHeader("Your money this month", "Home") }
        if (!smsOk) item {
            Column(Modifier.padding(bottom = 14.dp), Arrangement.spacedBy(8.dp)) {
                Text("Payments are read from your bank messages.", fontWeight = FontWeight.SemiBold)
                Button(askPerms) { Text("Allow SMS") }
            }
        }
        item { with(HomeScreenSalaryItem(s, Store.net())) { invoke() } }
        item { NeedsYouRow(Store.pendingCount(), openTag, reviews, showReview) }
        // The team brief switched on in More › Maya and AI; a tap opens the Team view on the Maya tab.
        if (Agents.store.briefOn) item { TeamBriefCard(Team.brief()) { AskBus.mayaView = 1; AskBus.openMaya?.invoke() } }
        item {
            // Cash opens the sheet below; the others open their page over the tabs.
            FlowRow(Modifier.padding(top = 12.dp), Arrangement.spacedBy(8.dp), Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ AskBus.cashRequest = true }, fill = false) { Text("Cash spend") }
                OutlinedButton({ AskBus.page = "split" }, fill = false) { Text("Split a bill") }
                OutlinedButton({ AskBus.page = "trip" }, fill = false) { Text("Trip") }
                OutlinedButton({ AskBus.page = "family" }, fill = false) { Text("Family") }
            }
        }
        item { SectionTitle("Spent by category") }
        items(cats.size, itemContent = HomeScreenCategoryItem(cats))
        item { TextButton(openMoney) { Text("See accounts and cards ›") } }
        if (goals.isNotEmpty()) {
            item { SectionTitle("Goals") }
            items(goals.size) { HomeScreenGoalItem(goals, saveTo, pinRev)(this, it) }
        }
        if (pins.isNotEmpty()) {
            item { SectionTitle("Pinned from Maya") }
            items(pins, key = { it.id }) { p ->
                Muted("${p.question} · ${shortDate(p.time)}")
                ChatWeb(p.html)
            }
        }
        item {
            SectionTitle("Moved, not spent")
            with(MovedBreakdownItem(s)) { Content() }
        }
    }

    if (AskBus.cashRequest) CashSheet()
    saveTo.value?.let { GoalSaveSheet(it, saveTo, pinRev) }
    if (showReview.value) ReviewSheet(reviews) { showReview.value = false }
}

/** A cash spend has no bank message, so it is entered here. */
@Composable
private fun CashSheet() {
    var amount by remember { mutableDoubleStateOf(0.0) }
    var note by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("Misc") }
    AlertDialog(
        onDismissRequest = { AskBus.cashRequest = false },
        title = { Text("Cash spend") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NumField("Amount", 0.0) { amount = it }
                TxtField("What for", "") { note = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Store.CATS.forEach { c -> FilterChip(tag == c, { tag = c }, { Text(c) }) }
                }
            }
        },
        confirmButton = {
            TextButton({ Store.addCash(amount, note, tag); AskBus.cashRequest = false }, enabled = amount > 0) { Text("Add") }
        },
        dismissButton = { TextButton({ AskBus.cashRequest = false }) { Text("Cancel") } },
    )
}

/** Adds an amount to the goal's saved total. */
@Composable
private fun GoalSaveSheet(g: Goal, saveTo: MutableState<Goal?>, pinRev: MutableIntState) {
    var add by remember(g.id) { mutableDoubleStateOf(0.0) }
    AlertDialog(
        onDismissRequest = { saveTo.value = null },
        title = { Text("Save into ${g.name}") },
        text = { NumField("Amount", 0.0) { add = it } },
        confirmButton = {
            TextButton({
                val goals = Agents.store.goals
                val i = goals.indexOfFirst { it.id == g.id }
                if (i >= 0) goals[i] = goals[i].copy(saved = goals[i].saved + add)
                Agents.save(); saveTo.value = null; pinRev.intValue++
            }, enabled = add > 0) { Text("Save") }
        },
        dismissButton = { TextButton({ saveTo.value = null }) { Text("Cancel") } },
    )
}

/** The open questions: is this payee your own account, your pot, or a real payment? */
@Composable
private fun ReviewSheet(reviews: List<Triple<String, String, List<Txn>>>, close: () -> Unit) {
    // Every question answered closes the sheet.
    if (reviews.isEmpty()) { LaunchedEffect(Unit) { close() }; return }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Not counted yet") },
        text = {
            Column {
                reviews.forEach { (key, name, ds) ->
                    Text("${inr(ds.sumOf { it.amount })} to $name", Modifier.padding(top = 8.dp))
                    FlowRow {
                        TextButton({ Store.answerReview(key, Cls.OWN) }) { Text("My account") }
                        TextButton({ Store.answerReview(key, Cls.SET_ASIDE) }) { Text("My pot") }
                        TextButton({ Store.answerReview(key, Cls.SPEND) }) { Text("A payment") }
                    }
                }
            }
        },
        confirmButton = { TextButton(close) { Text("Done") } },
    )
}
