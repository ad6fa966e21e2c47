package app.velletra

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.engine.Moment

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
    LazyColumn(contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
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
