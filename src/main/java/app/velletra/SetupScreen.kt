package app.velletra

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.Backup
import app.velletra.engine.Moment
import java.time.LocalDate

/** Applies a change to the app settings and saves right away. */
internal fun set(f: (Settings) -> Settings) {
    Store.settings = f(Store.settings)
    Store.save()
}

// Settings. The list of groups is the first page, with each group on its
// own deeper page so the many options never run together. Tapping a row
// opens that group, the arrow goes back, and the system back button is
// caught too, stepping back to the list instead of leaving the app.
@Composable
fun SetupScreen(smsOk: Boolean, askPerms: () -> Unit) {
    val ctx = LocalContext.current
    val s = Store.settings
    // The open group, saved so a turn or theme change keeps your place.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Back from a group returns to the list; on the list the system back
    // falls through to leave as normal.
    BackHandler(enabled = page != null) { page = null }
    val titles = mapOf(
        "Money" to "Money and limits",
        "Appearance" to "Appearance",
        "Messages" to "Messages",
        "Maya" to "Maya and AI",
        "Privacy" to "Privacy and backup",
        "Memes" to "Desi memes",
    )
    LazyColumn(contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
        item { SetupTitle(titles, page) { page = it } }
        // The group's own back arrow, with its name, under the title.
        if (page != null) item { SetupBack { page = null } }
        // The front page: just the groups, each with a one-line summary.
        if (page == null) {
            val menu = listOf(
                Triple("Money", "Money and limits", "Salary, monthly limit, daily cap, how cards count, category limits"),
                Triple("Maya", "Maya and AI", "Computer connection, OpenAI shop tagging"),
                Triple("Messages", "Messages", "SMS access, re-read your inbox, test messages"),
                Triple("Privacy", "Privacy and backup", "App lock, backup and restore"),
                Triple("Memes", "Desi memes", "When they pop up, sound, add your own"),
                Triple("Appearance", "Appearance", "Light, dark or follow the phone"),
            )
            items(menu.size) { i -> MenuRow(menu[i]) { page = menu[i].first } }
            item { MenuFooter() }
        }
        // Memes page.
        if (page == "Memes") item { MemeSettings() }
        // Appearance page.
        if (page == "Appearance") {
            item { AppearanceHeader() }
            item { AppearanceOptions(s) }
        }
        // Money page: your figures, limits and card setup.
        if (page == "Money") {
            item { MoneyHeader() }
            item { SalaryRow(s) }
            item { MonthlyLimitRow(s) }
            item { DailyCapRow(s) }
            item { CardCountRow(s) }
            item { CardCountHelp(s) }
            item { CardCountOptions(s) }
            item { MoneyExtra(s) }
        }
        if (page == "Money") {
            item { CategoryHeader() }
            item { CategoryRow(s) }
            item { CategoryLimitRow(s) }
            item { MoneyFooter() }
        }
        // The category list, one row per entry in Store.CATS.
        if (page == "Money") {
            item { CategoriesTitle() }
            items(Store.CATS.size) { i -> CategoryItem(i) }
        }
        // Privacy page: the lock, backup and restore.
        if (page == "Privacy") {
            item { PrivacyHeader() }
            item { PrivacyOptions(ctx) }
        }
        // Messages page: SMS access and re-reading what is already there.
        if (page == "Messages") {
            item { MessagesHeader() }
            item { MessagesStatus(smsOk) }
            item { MessagesActions(smsOk, askPerms, ctx) }
        }
        // Maya page.
        if (page == "Maya") {
            item { MayaHeader() }
            item { MayaOptions(s) }
        }
        if (page == "Maya") {
            item { MayaFooter() }
            item { MayaDetails(s) }
        }
        if (page == "Messages") {
            item { MessagesFooter() }
            item { MessagesHelp(ctx) }
        }
    }
}

/**
 * Desi memes: on/off, the app-open sound, random ones on Home, and your
 * own additions (sound or video clips). Your own memes can be moved
 * between moments and removed; built-in ones only show their moments.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemeSettings() {
    val ctx = LocalContext.current
    // Bumped after every add, toggle, remove or move so the list below redraws.
    var rev by remember { mutableIntStateOf(0) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            val msg = Memes.add(uri)
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            rev++
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Muted("Short desi meme sounds that play when you open the app, and when money gets serious. Sound only. Tap the strip at the bottom to stop one. Nothing plays when the phone is on silent or vibrate.", size = 14)
        ListRow("Memes on") {
            Switch(checked = Memes.on, onCheckedChange = { on -> Memes.on = on; Memes.save() })
        }
        ListRow("When I open the app", "At most once every 30 minutes") {
            Switch(checked = Memes.onOpen, onCheckedChange = { on -> Memes.onOpen = on; Memes.save() })
        }
        ListRow("Random ones on Home",
            "Now and then, at most every 3 hours. Money moments still show once a day.") {
            Switch(checked = Memes.random, onCheckedChange = { on -> Memes.random = on; Memes.save() })
        }
        SectionTitle("Your memes")
        val all = remember(rev, Memes.custom.size, Memes.off.size) { Memes.all() }
        if (all.isEmpty()) Muted("None yet. Add a sound or a video from your phone; only its sound plays.", size = 15)
        all.forEach { m ->
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(m.title, fontWeight = FontWeight.SemiBold)
                        Muted(if (m.builtIn) "Built in" else "Yours", size = 12)
                    }
                    TextButton(onClick = { Memes.preview(m) }) { Text("Play") }
                    Switch(checked = m.on, onCheckedChange = { Memes.toggle(m); rev++ })
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Moment.entries.forEach { mo ->
                        val sel = mo in m.moments
                        if (m.builtIn) {
                            // Built-in memes keep fixed moments; show them but do not edit.
                            if (sel) AssistChip(onClick = {}, label = { Text(mo.name) })
                        } else {
                            FilterChip(selected = sel, onClick = {
                                Memes.setMoments(m, if (sel) m.moments - mo else m.moments + mo)
                                rev++
                            }, label = { Text(mo.name) })
                        }
                    }
                }
                if (!m.builtIn) {
                    TextButton(onClick = { Memes.remove(m); rev++ }) { Text("Remove") }
                }
                Hairline()
            }
        }
        OutlinedButton(onClick = { pick.launch(arrayOf("audio/*", "video/*")) },
            modifier = Modifier.padding(top = 12.dp)) { Text("Add from phone") }
        Muted("Your memes are copied into the app's private folder. They never leave the phone.", modifier = Modifier.padding(top = 8.dp), size = 12)
    }
}

/** The page title: the open group's name, or "Settings" on the list. */
@Composable
private fun SetupTitle(titles: Map<String, String>, page: String?, open: (String?) -> Unit) {
    Column(Modifier.padding(bottom = 14.dp)) {
        Muted("More")
        Text(page?.let { titles[it] } ?: "Settings", style = MaterialTheme.typography.headlineMedium)
    }
}

/** One group on the front page: its name, what it holds, and an arrow. */
@Composable
private fun MenuRow(group: Triple<String, String, String>, onClick: () -> Unit) {
    Box(Modifier.clickable(onClick = onClick)) { ListRow(group.second, group.third, right = "›") }
}

@Composable
private fun MenuFooter() {
    Muted("Every change is saved as you make it.", Modifier.padding(top = 16.dp))
}

@Composable
private fun AppearanceHeader() {
    SectionTitle("Theme")
}

/** themeMode 0 follows the phone, 1 is light, 2 is dark (see useDark); LittTheme redraws at once. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearanceOptions(s: Settings) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Follow the phone", "Light", "Dark").forEachIndexed { i, label ->
            FilterChip(selected = s.themeMode == i, onClick = { set { it.copy(themeMode = i) } }, label = { Text(label) })
        }
    }
}

@Composable
private fun MoneyHeader() {
    SectionTitle("Your month")
}

@Composable
private fun SalaryRow(s: Settings) {
    Column {
        ListRow("Salary", "What comes in each month") {
            LineNum(s.salary) { v -> set { it.copy(salary = v) } }
        }
        ListRow("Payday", "Day of the month it comes; your month starts there") {
            LineNum(s.salaryDay.toDouble(), width = 48.dp) { v -> set { it.copy(salaryDay = v.toInt()) } }
        }
    }
}

@Composable
private fun DailyCapRow(s: Settings) {
    ListRow("Daily cap", "0 spreads what is left of the month over the days left") {
        LineNum(s.dailyCap) { v -> set { it.copy(dailyCap = v) } }
    }
}

@Composable
private fun CardCountRow(s: Settings) {
    Column {
        SectionTitle("Credit cards")
        ListRow("Card spends count", right = if (s.cardMode == 1) "When the bill is paid" else "When you swipe")
    }
}

@Composable
private fun CardCountHelp(s: Settings) {
    Muted(
        if (s.cardMode == 1) "A swipe shows on its card, and Spent grows when you pay the card bill."
        else "Spent grows with each swipe; paying the card bill is then a move, not new spending.",
        Modifier.padding(vertical = 8.dp),
    )
}

/** How cards count (cardMode 0 swipe, 1 bill), then each card's own cap. */
@Composable
private fun CardCountOptions(s: Settings) {
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = s.cardMode != 1, onClick = { set { it.copy(cardMode = 0) } }, label = { Text("When I swipe") })
            FilterChip(selected = s.cardMode == 1, onClick = { set { it.copy(cardMode = 1) } }, label = { Text("When I pay the bill") })
        }
        Store.cards.forEach { c ->
            ListRow(c.name, "Your own cap for this card") {
                LineNum(c.cap) { v -> updateCard(c.id) { it.copy(cap = v) } }
            }
        }
    }
}

/** The amounts you keep aside yourself, shown under what moved this month. */
@Composable
private fun MoneyExtra(s: Settings) {
    Column {
        SectionTitle("Set aside")
        ListRow("Jupiter pot") { LineNum(s.jupiterPot) { v -> set { it.copy(jupiterPot = v) } } }
        ListRow("UPI Lite wallet") { LineNum(s.upiLite) { v -> set { it.copy(upiLite = v) } } }
    }
}

@Composable
private fun CategoryHeader() {
    SectionTitle("Category limits")
}

@Composable
private fun CategoryRow(s: Settings) {
    val sum = Store.catLimits.values.sum()
    ListRow("All categories", "Their limits added up", right = inr(sum))
}

@Composable
private fun CategoryLimitRow(s: Settings) {
    ListRow("Monthly limit", right = inr(s.monthLimit))
}

@Composable
private fun MoneyFooter() {
    Muted("0 means no limit for that category.", Modifier.padding(top = 8.dp))
}

@Composable
private fun CategoriesTitle() {
    SectionTitle("Per category")
}

@Composable
private fun CategoryItem(i: Int) {
    val cat = Store.CATS[i]
    ListRow(cat) {
        LineNum(Store.catLimits[cat] ?: 0.0) { v -> Store.catLimits[cat] = v; Store.save() }
    }
}

@Composable
private fun PrivacyHeader() {
    SectionTitle("Lock and backup")
}

/** The app lock (kept by AgentStore), and a backup file of the ledger and the agents' state. */
@Composable
private fun PrivacyOptions(ctx: Context) {
    var lock by remember { mutableStateOf(Agents.store.lockOn) }
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) {
            val msg = try {
                val text = Backup.pack(Store.exportJson(), Agents.store.toJson())
                ctx.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
                "Backed up"
            } catch (e: Exception) {
                "Could not back up: ${e.message}"
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            val msg = try {
                val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
                val (littup, agents) = Backup.unpack(text)
                Store.restoreFrom(littup)
                if (agents != null) { Agents.store.loadText(agents); Agents.save() }
                lock = Agents.store.lockOn
                "Restored"
            } catch (e: Exception) {
                "Could not restore: ${e.message}"
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ListRow("App lock", "Ask for the phone's screen lock when the app opens") {
            Switch(checked = lock, onCheckedChange = { on -> Agents.store.lockOn = on; lock = on; Agents.save() })
        }
        OutlinedButton({ backup.launch("moneytrail-${LocalDate.now()}.json") }, Modifier.padding(top = 12.dp)) {
            Text("Back up to a file")
        }
        OutlinedButton({ restore.launch(arrayOf("application/json", "*/*")) }) { Text("Restore from a file") }
        Muted("The file holds your payments, tags, limits and the team's notes; keys and tokens are left out. Restoring replaces what is on the phone now.")
    }
}

@Composable
private fun MessagesHeader() {
    SectionTitle("SMS access")
}

@Composable
private fun MessagesStatus(smsOk: Boolean) {
    ListRow("Reading bank messages", right = if (smsOk) "Allowed" else "Not allowed",
        rightColor = if (smsOk) OkColor else BadColor)
}

@Composable
private fun MessagesFooter() {
    SectionTitle("Try it out")
}

/** Maya's voice, the morning brief and nudges: all kept by AgentStore. */
@Composable
private fun MayaHeader() {
    val ctx = LocalContext.current
    val st = Agents.store
    // AgentStore is not Compose state, so each control keeps a copy that redraws it.
    var voice by remember { mutableStateOf(st.voiceReply) }
    var brief by remember { mutableStateOf(st.briefOn) }
    var nudges by remember { mutableStateOf(st.nudgesOn) }
    Column {
        ListRow("Read answers aloud") {
            Switch(checked = voice, onCheckedChange = { on -> st.voiceReply = on; voice = on; Agents.save() })
        }
        ListRow("Morning brief", "The team's note for the day, as a notification") {
            Switch(checked = brief, onCheckedChange = { on -> st.briefOn = on; brief = on; Agents.save(); Daily.schedule(ctx) })
        }
        if (brief) ListRow("Brief at", "Hour of the day, 0 to 23") {
            LineNum(st.briefHour.toDouble(), width = 48.dp) { v ->
                st.briefHour = v.toInt().coerceIn(0, 23); Agents.save(); Daily.schedule(ctx)
            }
        }
        ListRow("Nudges", "A short note after a payment when the month needs it") {
            Switch(checked = nudges, onCheckedChange = { on -> st.nudgesOn = on; nudges = on; Agents.save() })
        }
        SectionTitle("Your computer")
    }
}

@Composable
private fun MayaFooter() {
    SectionTitle("OpenAI shop tagging")
}
