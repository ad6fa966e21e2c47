/*
 * Builds the Compose screens for the agent team, the privacy controls and the news watchlist,
 * along with small shared layout pieces. TeamView stacks a header, an animated constellation, one
 * card per roster agent other than maya, a privacy card and a deduplicated recent log. PrivacyView
 * writes the chosen MaskLevel ordinal into Agents.store, saves it and shows a masked preview and
 * the sent log. NewsView fetches news on a background Thread and posts the result back through
 * Agents.onMain. The data read from Agents.store, Store and Team is not observable state, so each
 * screen keeps a remembered integer rev and bumps it after a change, which makes `remember(rev)`
 * or `key(rev)` read the data again.
 */
package app.velletra

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.agents.AgentStore
import app.velletra.agents.LogEntry
import app.velletra.agents.Roster
import app.velletra.agents.SentEntry
import app.velletra.engine.MaskLevel
import app.velletra.engine.TeamLine

/** Accent colour of an agent for the current theme. */
@Composable fun agentColor(id: String): Color =
    Color(if (useDark()) Team.look[id]?.first ?: 0xFFA78BFA else Team.lookLight[id] ?: 0xFF6D4FD6)

@Composable
fun AgentDot(id: String, size: Dp = 28.dp) {
    // In the dark theme the colour comes from the first element of the agent's Team.look entry,
    // and in the light theme from Team.lookLight. Each has a fixed violet fallback, so any id
    // string, known or not, gets a colour.
    val c = agentColor(id)
    Box(modifier = Modifier.size(size).clip(CircleShape)
            .background(c.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center) {
        // The label is the third element of the agent's look entry if there is one, otherwise the
        // first character of the id in upper case, so id "x7" with no entry shows "X". The font
        // size tracks the dot: the default 28dp gives 12.6sp.
        Text(Team.look[id]?.third ?: id.take(1).uppercase(), color = c,
            fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TeamBriefCard(lines: List<TeamLine>, onOpen: () -> Unit) {
    // The whole card is clickable and hands the tap to onOpen. The rows inside have no click
    // handlers of their own.
    Card(modifier = Modifier.padding(top = 14.dp).clickable { onOpen() },
        shape = RoundedCornerShape(24.dp)) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NavIcon(2, MayaViolet, 18.dp)
                Text("Team brief", color = MayaViolet, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                Muted("rules only, no AI", size = 12)
            }
            // Each row passes 3 + i to enter, so the first line gets 3, the second 4, and so on,
            // one step further per line.
            lines.forEachIndexed { i, l ->
                Row(modifier = Modifier.enter(3 + i), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    AgentDot(l.agent)
                    // If Roster has no agent with this id, the raw id is shown as the name.
                    val name = Roster.byId(l.agent)?.name ?: l.agent
                    Text(buildAnnotated(name, agentColor(l.agent), l.text),
                        fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
    }
}

/**
 * Produces "Name: text" with only the name and the ": " in the agent colour and semibold. pop()
 * closes the pushed style, so the text after it keeps the default style. TeamBriefCard and
 * TeamLogItem both use it.
 */
private fun buildAnnotated(name: String, c: Color, text: String): AnnotatedString =
    buildAnnotatedString {
        pushStyle(SpanStyle(color = c, fontWeight = FontWeight.SemiBold)); append("$name: "); pop()
        append(text)
    }

/* TEAM SCREEN                                  */

@Composable
fun TeamView(onChange: () -> Unit, openNews: () -> Unit, openPrivacy: () -> Unit) {
    // st is read once per composition. Its log and store fields are plain data, which is why the
    // rev counter below is needed to force a redraw.
    val st = Agents.store
    var rev by remember { mutableIntStateOf(0) }   // bump to redraw the cards after a change on one
    // The brief is rebuilt only when the number of transactions changes, so an edit that leaves
    // the count the same keeps the old brief. associateBy keeps the last line for each agent if
    // Team.brief returns more than one.
    val brief = remember(Store.txns.size) { Team.brief().associateBy { it.agent } }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        item {
            Column {
                H1("Team")
                Muted("Advisory. They flag, explain and coach, you stay in charge")
            }
        }

        // Constellation takes no parameters and reads Roster.TEAM itself, so it does not depend on
        // the store or on rev.
        item { Constellation() }

        // maya is left out because she sits at the centre of the constellation. Keying by id keeps
        // each card's remembered open flag attached to the same agent.
        items(Roster.ALL.filter { it.id != "maya" }, key = { it.id }) { a ->
            val open = remember { mutableStateOf(false) }
            // key(rev) throws away and rebuilds the card content whenever rev changes. The open
            // flag is remembered outside that key, so it survives the rebuild. The change callback
            // notifies the parent through onChange and then bumps rev.
            key(rev) { Card { with(TeamViewCardContent(st, brief, a, { onChange(); rev++ }, openNews, open)) { invoke() } } }
        }

        // PrivacyCardItem returns a function of the item scope, and it is called here with this.
        item { PrivacyCardItem(openPrivacy, st)(this) }

        item {
            H2(Modifier.fillMaxWidth(), "Recent from the team")
        }
        // When the log is empty, only the placeholder shows, because seen below is then empty and
        // adds no items.
        if (st.log.isEmpty())
            item { Muted("The team hasn't flagged anything yet.", size = 14) }
        // Entries count as duplicates when they have the same agent and the same first 18
        // characters of text. The first one in log order is kept, and at most 15 are shown. Two
        // messages from one agent that differ only after character 18 show once.
        val seen = st.log.distinctBy { it.agent + it.text.take(18) }.take(15)
        items(seen.size) { TeamLogItem(seen[it]) }
    }
}

@Composable
private fun Constellation() {
    // tint is indexed by the four canvas nodes and team is indexed into four anchors, so
    // Roster.TEAM is expected to hold exactly four ids.
    val team = Roster.TEAM
    val tint = team.map { agentColor(it) }
    // One infinite transition drives all three animations. With Motion.reduce each target equals
    // its start value, so every value stays at 0 and nothing moves. The flow phase runs to -24
    // over 1200ms. The dash pattern below is 4dp on and 8dp off, a 12dp interval, so -24 is
    // exactly two intervals and the restart does not jump.
    val transition = rememberInfiniteTransition(label = "team")
    // Dashes flow continuously along the spokes.
    val flow by transition.animateFloat(0f, if (Motion.reduce) 0f else -24f,
        infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "flow")
    // Satellites bob in alternating phase.
    val bob0 by transition.animateFloat(0f, if (Motion.reduce) 0f else 1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "bob")
    // Maya glows, a soft halo breathes behind her.
    val glow by transition.animateFloat(0f, if (Motion.reduce) 0f else 1f,
        infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart), label = "halo")

    Box(modifier = Modifier.fillMaxWidth().height(250.dp)
            .clip(RoundedCornerShape(26.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // Maya radiates from centre, each agent links back to her.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The spokes run from the canvas centre to four points at 20% and 80% of the width and
            // 25% and 75% of the height.
            val c = Offset(size.width / 2f, size.height / 2f)
            val nodes = listOf(
                Offset(size.width * 0.20f, size.height * 0.25f),
                Offset(size.width * 0.80f, size.height * 0.25f),
                Offset(size.width * 0.20f, size.height * 0.75f),
                Offset(size.width * 0.80f, size.height * 0.75f))
            // Each spoke is drawn at half alpha in its agent's colour. Converting flow from dp to
            // pixels for the dash phase makes the dashes slide toward the nodes as flow grows more
            // negative.
            nodes.forEachIndexed { i, p ->
                drawLine(tint[i].copy(alpha = 0.5f), c, p, 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 8.dp.toPx()), flow.dp.toPx()))
            }
            // Halo around Maya: a disc expanding and fading.
            val r = (34.dp.toPx() + (glow * 26.dp.toPx()))
            // As glow goes from 0 to 1, the halo radius grows from 34dp to 60dp while its alpha
            // falls from 0.35 to 0. At glow 0.5 the radius is 47dp and the alpha 0.175. Restart
            // mode then snaps it back to the small, stronger disc.
            drawCircle(MayaViolet.copy(alpha = (1f - glow) * 0.35f), r, c)
        }
        // Maya at the centre.
        Box(modifier = Modifier.align(Alignment.Center).size(68.dp)
                .clip(CircleShape).background(MayaViolet),
            contentAlignment = Alignment.Center) {
            // The icon and name are stacked inside a fixed 68dp disc, so longer text would be
            // clipped by the circle.
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // This colour is fixed rather than themed because the disc behind it is always
                // MayaViolet.
                NavIcon(2, Color(0xFF0B0D12), 20.dp) // dark on the violet disc
                Text("Maya", color = Color(0xFF0B0D12), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The agents at the four corners, each bobbing.
        val anchors = listOf(BiasAlignment(-0.6f, -0.5f), BiasAlignment(0.6f, -0.5f),
            BiasAlignment(-0.6f, 0.5f), BiasAlignment(0.6f, 0.5f))
        // The translation is in raw pixels, not dp. Even indexes rise by 8 * bob0 and odd indexes
        // by 8 * (1 - bob0), so one diagonal pair is at its highest when the other is at rest.
        team.forEachIndexed { i, id ->
            Column(modifier = Modifier.align(anchors[i]).enter(1 + i)
                    .graphicsLayer { translationY = -8f * (if (i % 2 == 0) bob0 else 1f - bob0) },
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // A 44dp ring with a 1.5dp border in the agent colour surrounds a 42dp AgentDot,
                // leaving a thin gap in the surface colour.
                Box(modifier = Modifier.size(44.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(1.5.dp, tint[i], CircleShape),
                    contentAlignment = Alignment.Center) { AgentDot(id, 42.dp) }
                Text(Roster.byId(id)?.name ?: id, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/* PRIVACY SCREEN                               */

/** Shield outline drawn on a 24-unit grid. */
@Composable
fun ShieldIcon(color: Color, size: Dp = 22.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // s scales the 24-unit grid to the canvas width, so a 24dp icon gives s = 1dp in pixels.
        // The stroke width scales with it.
        val s = this.size.width / 24f
        val shield = Path().apply {
            moveTo(12f * s, 3f * s); lineTo(19f * s, 6f * s); lineTo(19f * s, 11f * s)
            cubicTo(19f * s, 15.5f * s, 16f * s, 19f * s, 12f * s, 21f * s)
            cubicTo(8f * s, 19f * s, 5f * s, 15.5f * s, 5f * s, 11f * s)
            lineTo(5f * s, 6f * s); close()
        }
        drawPath(shield, color, style = Stroke(width = 1.8f * s))
    }
}

@Composable
fun PrivacyView(onBack: () -> Unit) {
    val st = Agents.store
    // The level starts from the stored ordinal once. The state object itself goes to
    // PrivacyViewSegment, so a change made there and a tap on the strip here update the same
    // value.
    val lvlState = remember { mutableIntStateOf(st.maskLevel) }
    var lvl by lvlState
    // entries[lvl] requires the stored ordinal to be within the current MaskLevel entries.
    val level = MaskLevel.entries[lvl]
    // The preview is recomputed when the level or the number of transactions changes.
    val pairs = remember(lvl, Store.txns.size) { Privacy.preview(level) }
    var rev by remember { mutableIntStateOf(0) }   // bump to re-read the sent log after clearing
    // This snapshot of the first 30 sent entries is refreshed only when rev changes. The isEmpty
    // checks further down read st.sent directly on each recomposition.
    val sent = remember(rev) { st.sent.take(30) }
    val cs = MaterialTheme.colorScheme

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        item { RowP(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("‹ Back", color = MayaViolet, fontWeight = FontWeight.SemiBold) } } }
        item {
            Column {
                H1("Privacy", Modifier.padding(top = 14.dp))
                Muted("What leaves your phone is controlled here, and previewed below")
            }
        }

        // Level strip: these buttons change what the preview shows.
        item { Card(Modifier.padding(top = 16.dp)) { PPad(14.dp) {
            Text("When the team asks Maya", color = MayaViolet, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Spacer(Modifier.size(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Each button writes the ordinal to the store and to local state and then saves.
                // The local write is what triggers the redraw, because the store is not observed.
                MaskLevel.entries.forEach { lv ->
                    val on = lv.ordinal == lvl
                    FilledTonalButton(onClick = { st.maskLevel = lv.ordinal; lvl = lv.ordinal; Agents.save() },
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = if (on) MayaViolet else cs.surfaceVariant,
                            contentColor = if (on) SurfaceLight else cs.onSurfaceVariant),
                        modifier = Modifier.weight(1f)) { Text(lv.label) }
                    // A spacer follows every button, the last one included, so the row ends with a
                    // 6dp gap.
                    Spacer(Modifier.size(6.dp))
                }
            }
        }}}

        // These helpers return item content lambdas rather than drawing directly, so they are
        // passed as the content argument.
        item(content = PrivacyViewExplanation(level, cs))
        item(content = PrivacyViewCard(pairs, level, cs))
        item { H2(Modifier.fillMaxWidth(), "What gets sent") }
        item(content = PrivacyViewSegment(cs, st, lvlState))
        item { H2(Modifier.fillMaxWidth(), "Sent log") }
        if (st.sent.isEmpty()) {
            item { Muted("Exactly what left your phone, nothing sent yet", size = 12) }
        }
        // sent is capped at 30 entries, while the empty check above tests the whole st.sent list.
        items(sent) { PrivacySentItem(it) }
        if (st.sent.isNotEmpty()) {
            // The clear row appears only while st.sent has entries. Its callback bumps rev so that
            // the snapshot above is read again.
            item { PrivacyClearRow(st) { rev++ } }
        }
    }
}

/**
 * Turns mask kind codes into readable labels. Any code not listed is shown in lower case, so
 * "IBAN" becomes "iban".
 */
internal fun kindName(k: String) = when (k) {
    "ME" -> "Your name"; "PERSON" -> "Person paid"; "UPI" -> "UPI ID"; "CARD" -> "Card"
    "ACCOUNT" -> "Account"; "REF" -> "Reference number"; "PHONE" -> "Phone"; "EMAIL" -> "Email"
    "SHOP" -> "Shop"; else -> k.lowercase()
}

/* NEWS SCREEN                                  */

@Composable
fun NewsView(onBack: () -> Unit) {
    // The Android context is needed later to start an activity when a source link is tapped.
    val ctx = LocalContext.current
    val st = Agents.store
    var rev by remember { mutableIntStateOf(0) }   // bump to re-read News after a refresh
    val busy = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val add = remember { mutableStateOf("") }

    // busy is set before the thread starts, so the Review button disables at once. Team.fetchNews
    // runs off the main thread. The result is posted back through Agents.onMain, which clears busy
    // and bumps rev so that companies and news are read again.
    fun refresh(force: Boolean) {
        busy.value = true
        Thread {
            Team.fetchNews(force)
            Agents.onMain { busy.value = false; rev++ }
        }.start()
    }
    // Fetch quietly on first open.
    LaunchedEffect(Unit) { refresh(false) }

    // Companies and news are read only when rev changes. News is sorted newest first by its time
    // field.
    val cos = remember(rev) { Team.companies() }
    val news = remember(rev) { Team.news().sortedByDescending { it.time } }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { RowP(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("‹ Back", color = MayaViolet, fontWeight = FontWeight.SemiBold) } } }
        item {
            Column {
                H1("News", Modifier.padding(top = 14.dp))
                Muted("Watch a company, review what it signals, and ask about it in plain language")
            }
        }

        // Watchlist.
        item { Card(Modifier.padding(top = 16.dp)) { PPad(14.dp) {
            val cs = MaterialTheme.colorScheme
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Your watchlist", color = MayaViolet, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Spacer(Modifier.size(2.dp))
                    Text(if (cos.isEmpty()) "For a company, stock, company bond or AIF you track or hold."
                         else "One line a day, after markets close, on anything new that matters.",
                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                }
            }
            cos.forEach { c ->
                Spacer(Modifier.size(6.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            // Names added as the default holding kind get no type chip. Other
                            // kinds show their type.
                            if (c.type != Team.HOLDING) { Spacer(Modifier.size(6.dp)); NewsChip(c.type) }
                            if (c.held) { Spacer(Modifier.size(6.dp)
                                ); Text("·  you hold this", color = MayaViolet, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
                        }
                        // The search query is shown only when it is set and differs from the name,
                        // ignoring case.
                        if (c.query.isNotEmpty() && !c.query.equals(c.name, true))
                            Text("searching \"${c.query}\"", color = cs.onSurfaceVariant, fontSize = 11.sp)
                    }
                    // The name is removed from Team, then rev is bumped so the watchlist is read
                    // again.
                    IconButton(onClick = { Team.removeCompany(c.name); rev++ }) {
                        Text("✕", color = cs.onSurfaceVariant, fontSize = 16.sp) }
                }
            }
            Spacer(Modifier.size(8.dp))
            // The chosen kind is remembered inside this item and starts as the holding kind each
            // time the item enters composition.
            var addType by remember { mutableStateOf(Team.HOLDING) }
            // One input, with tabs picking the kind to add.
            NewsTabs(addType) { t -> addType = t }
            Spacer(Modifier.size(10.dp))
            // Only when addCompany returns true is the field cleared, the list re-read and a
            // forced fetch started. On false the typed text stays in place.
            NewsAddRow(add, addType) { q -> if (Team.addCompany(q, addType)) { add.value = ""; rev++; refresh(true) } }

            if (cos.isNotEmpty()) {
                Spacer(Modifier.size(10.dp))
                // The button is disabled while a fetch is running. While the watchlist is empty it
                // is not shown at all.
                Button(onClick = { refresh(true) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MayaViolet, contentColor = MaterialTheme.colorScheme.surface)) {
                    Text(if (busy.value) "Reviewing…" else "Review news now") }
            }
            Spacer(Modifier.size(6.dp))
            Text("Reviewing earnings, order flow, large contracts and regulatory or governance matters, " +
                 "for any company, stock, company bond or AIF.",
                color = cs.onSurfaceVariant, fontSize = 10.sp, lineHeight = 14.sp)
            Text("Auto refreshes once a day, shortly after 7pm on weekdays, roughly an hour after Indian " +
                 "markets close, and never while markets are open. Phones give free apps a daily window, " +
                 "so the exact minute can drift a little.",
                color = cs.onSurfaceVariant, fontSize = 10.sp, lineHeight = 14.sp)
            // Never a bare blank, name a reason.
            if (cos.isEmpty())
                // The hint about adding a key is added only when the store's provider is "none".
                // The if expression is the whole right operand of the +.
                Muted("Start with any company or fund you track, even one you don't hold" +
                    if (st.provider == "none") ". To hear what it means, add a free key in Settings, which reads the headlines" else ".", size = 12)
        }}}

        // Ask about the news.
        item {
            // The question text is remembered per item and survives recompositions caused by rev.
            val typed = remember { mutableStateOf("") }
            if (news.isNotEmpty()) Card(Modifier.padding(top = 10.dp)) { PPad(14.dp) {
                Text("Ask about the news", color = MayaViolet, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Spacer(Modifier.size(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = typed.value, onValueChange = { typed.value = it },
                        placeholder = { Text("What does this mean for my holdings?") }, singleLine = true,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.size(8.dp))
                    // The question is trimmed and a blank one is ignored. asking disables the
                    // button until askNews calls back, and the callback stores the answer and
                    // clears the flag.
                    Button(onClick = {
                        val q = typed.value.trim(); if (q.isNotEmpty()) {
                            asking.value = true
                            AgentEngine.askNews(q) { answer.value = it; asking.value = false }
                        } },
                        enabled = !asking.value) { Text(if (asking.value) "…" else "Ask") }
                }
                Spacer(Modifier.size(6.dp))
                Text("Explains only, never advice. Answers from recent news with dates, and falls back to saying it is not sure.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, lineHeight = 14.sp)
            }}
        }

        val a = answer.value
        // The latest answer stays on screen as its own item until a later answer replaces it.
        if (a != null) item {
            Text(a, color = MayaViolet, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
        }

        // With no news, the message depends on whether a fetch is running.
        if (news.isEmpty()) item {
            Text(if (busy.value) "Looking at the last few days' news…"
                 else "No news yet, add a company above.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }

        items(news.size) { i ->
            val n = news[i]
            val cs = MaterialTheme.colorScheme
            Card { PPad(12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.company, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    // A headline fetched with no key has no review, so a chip shows only when it has something to say.
                    if (n.sentiment.isNotEmpty()) { Spacer(Modifier.size(6.dp)); NewsChip(n.sentiment) }
                    if (n.impact.isNotEmpty()) { Spacer(Modifier.size(6.dp)); NewsChip("${n.impact} impact") }
                    Spacer(Modifier.weight(1f))
                    Muted(shortDate(n.time), size = 10)
                }
                Spacer(Modifier.size(2.dp))
                Text(n.title, fontSize = 13.sp, lineHeight = 18.sp)
                if (n.why.isNotEmpty()) {
                    Spacer(Modifier.size(4.dp))
                    Text(n.why, color = cs.onSurfaceVariant, fontSize = 11.sp, lineHeight = 15.sp)
                }
                // The label is the first word of the source, so "Wire Desk" shows "Wire". If the
                // source starts with a space, that word is empty and the full source is shown
                // instead.
                if (!n.source.isNullOrBlank()) {
                    val src = n.source.substringBefore(" ").ifEmpty { n.source }
                    val url = n.link
                    val label = buildAnnotatedString {
                        append("Source: ")
                        // The URL annotation wraps only the source name. Taps on "Source: " or on
                        // the date find no annotation and do nothing. pop() closes the annotation,
                        // and withStyle pops its own style.
                        pushStringAnnotation("URL", url)
                        withStyle(SpanStyle(color = Color(0xFF888888), fontWeight = FontWeight.Bold)) {
                            append(src)
                        }
                        pop()
                        // take(10) keeps the date part of an ISO-8601 timestamp, which is
                        // yyyy-MM-dd.
                        if (n.publishedAt.isNotBlank()) append("  ·  ${n.publishedAt.take(10)}")
                    }
                    ClickableText(
                        text = label,
                        style = TextStyle(color = cs.onSurfaceVariant, fontSize = 10.sp),
                        onClick = { offset ->
                            label.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { anno ->
                                try {
                                    // NEW_TASK lets the intent start from a non-activity context.
                                    // Any exception, such as no app being able to open the link,
                                    // is caught and ignored.
                                    ctx.startActivity(android.content.Intent(
                                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(anno.item))
                                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                                } catch (e: Exception) { }
                            }
                        }
                    )
                }
            }}
        }

        // Attribution and disclaimer.
        item { Muted("News from GDELT. AI summaries by Gemini. Verify with official company disclosures" +
            " before acting. Not financial advice.", size = 10) }
    }
}

/* SHARED PIECES                                */

@Composable
private fun H1(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = MaterialTheme.typography.headlineMedium)

/**
 * H2 adds 14dp of top padding to the modifier the caller passes in.
 */
@Composable
private fun H2(modifier: Modifier, text: String) =
    Text(text, modifier.padding(top = 14.dp), style = MaterialTheme.typography.titleMedium)

/** A full-width row, a little apart from what is above it. */
@Composable
private fun RowP(verticalAlignment: Alignment.Vertical = Alignment.Top, content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = verticalAlignment, content = content)

/** Card contents with the same padding all round. */
@Composable
private fun PPad(pad: Dp, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().padding(pad), content = content)

/** One line of the team's log: who, what, and when. */
@Composable
private fun TeamLogItem(e: LogEntry) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        AgentDot(e.agent)
        Column(Modifier.weight(1f)) {
            Text(buildAnnotated(Roster.byId(e.agent)?.name ?: e.agent, agentColor(e.agent), e.text),
                fontSize = 14.sp, lineHeight = 20.sp)
            // The time is shown below the message using the shared shortDate formatter.
            Muted(shortDate(e.time), size = 11)
        }
    }
}

/** One request that left the phone, as it was sent (masked). */
@Composable
private fun PrivacySentItem(e: SentEntry) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Sent entries use a smaller 22dp dot than the log's default 28dp.
        AgentDot(e.agent, 22.dp)
        Column(Modifier.weight(1f)) {
            Text(e.question, fontSize = 13.sp, lineHeight = 18.sp)
            // The metadata line reads date · level · count, for example "… · 3 hidden".
            Muted("${shortDate(e.time)} · ${e.level} · ${e.hidden} hidden", size = 11)
        }
    }
}

/** Clears the sent log (and the last request kept with it), then calls [onClear]. */
@Composable
private fun PrivacyClearRow(st: AgentStore, onClear: () -> Unit) {
    RowP(verticalAlignment = Alignment.CenterVertically) {
        // The list is cleared and lastSent blanked before the save, so both are stored empty.
        // onClear runs last, so the bumped rev reads the list after it has been cleared.
        TextButton({ st.sent.clear(); st.lastSent = ""; Agents.save(); onClear() }) {
            Text("Clear sent log", color = BadColor)
        }
    }
}

/** A small tinted label. */
@Composable
private fun NewsChip(text: String) =
    Text(text, Modifier.clip(RoundedCornerShape(8.dp)).background(MayaViolet.copy(alpha = 0.14f))
        .padding(horizontal = 6.dp, vertical = 2.dp), color = MayaViolet, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)

/** The kinds a watched name can be added as. */
@Composable
private fun NewsTabs(selected: String, onPick: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The holding kind comes first, followed by three fixed labels. The picked label becomes
        // the type that is passed to addCompany.
        listOf(Team.HOLDING, "Company", "Bond", "AIF").forEach { t ->
            FilterChip(selected = t == selected, onClick = { onPick(t) }, label = { Text(t) })
        }
    }
}

/** The name field and its Add button; [onAdd] gets the typed text. */
@Composable
private fun NewsAddRow(add: MutableState<String>, type: String, onAdd: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value = add.value, onValueChange = { add.value = it }, singleLine = true,
            placeholder = { Text(if (type == Team.HOLDING) "A company or stock you hold" else "Name to watch") },
            modifier = Modifier.weight(1f))
        Spacer(Modifier.size(8.dp))
        // Add stays disabled while the field is blank. Otherwise the raw, untrimmed text is passed
        // to onAdd.
        Button(onClick = { onAdd(add.value) }, enabled = add.value.isNotBlank()) { Text("Add") }
    }
}
