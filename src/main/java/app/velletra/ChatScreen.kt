/*
 * Renders a tabbed assistant screen: a chat view with an agent status strip, a message list, a
 * live step log and a composer, plus team, history, settings, privacy and news views chosen by one
 * integer view index. A question can come from typing, a speech recognizer result, a starter chip
 * or AskBus.pending, and each of these paths ends in send. send appends the question to the
 * current conversation, runs Agents.ask on a background thread and passes step reports and the
 * final reply through Agents.onMain. Shared state is the live map from agent id to "work" or
 * "done", the step log, busy and input flags, and a rev counter that is bumped after each store
 * change so remembered conversation data is read again. One TextToSpeech engine lives as long as
 * the screen, and speak uses it when voiceReply is on.
 */
package app.velletra

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.velletra.agents.AgentStore
import app.velletra.agents.Conv
import app.velletra.agents.Msg
import java.util.Locale
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.sp
import app.velletra.agents.Roster
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import org.json.JSONObject
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AssistChip
import app.velletra.engine.FollowUps

/**
 * The tab chips set view to 0–3 only; views 4 and 5 are reached through the openPrivacy and
 * openNews links, the back actions of those pages, or AskBus.mayaView.
 */
@Composable
fun ChatScreen(goSetup: () -> Unit) {
    val ctx = LocalContext.current
    val st = Agents.store
    // Each State object is kept alongside its delegated var so helpers such as send and
    // ChatItemContent can read and write the same value.
    val viewState = remember { mutableIntStateOf(0) }
    var view by viewState // 0 chat, 1 team, 2 history, 3 settings, 4 privacy, 5 news
    val revState = remember { mutableIntStateOf(0) }
    var rev by revState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // Maps agent id to "work" or "done"; an id missing from the map shows as idle in Office.
    val live = remember { mutableStateMapOf<String, String>() }
    // Holds (agent id, step text) pairs in arrival order for StepsItem; send clears both this and
    // live before each question.
    val stepLog = remember { mutableStateListOf<Pair<String, String>>() }
    val list = rememberLazyListState()
    val dark = useDark()

    // keyed on rev so the conversation refreshes when the store changes
    val conv = remember(rev, view) { st.conv(st.current) }
    // Copied into a list for the LazyColumn; it is empty when the current id resolves to no
    // conversation.
    val msgs = remember(rev, view, conv) { conv?.msgs?.toList() ?: emptyList() }

    // speech out
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    // A Unit key runs the effect once for as long as ChatScreen stays in composition, and its
    // dispose step shuts the engine down.
    DisposableEffect(Unit) { createTtsEffect(ctx, tts) }

    // speech in
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is sent; a cancelled or failed recognition (result
            // code not OK) sends nothing.
            r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
                ?.let { send(st, live, stepLog, busyState, inputState, revState, tts, it) }
        }
    }

    // a question routed here through AskBus: open Chat and run it
    val pending = AskBus.pending
    // The key is the value read during composition, but the body reads AskBus.pending again and
    // clears it first. The recomposition that follows the clear sees null and returns, so each
    // question runs once.
    LaunchedEffect(pending) {
        val q = AskBus.pending ?: return@LaunchedEffect
        AskBus.pending = null
        view = 0
        // no brain yet: put the question in the input so it is not lost
        if (!Maya.configured() && Store.settings.openAiKey.isBlank()) {
            input = q
        } else {
            // send does nothing while another reply is running, so a question that arrives at that
            // moment is not queued.
            send(st, live, stepLog, busyState, inputState, revState, tts, q)
        }
    }

    // open a specific screen when something elsewhere asks for it
    val mayaView = AskBus.mayaView
    // Any integer is accepted; a value outside 1–5 falls to the else branch and shows the chat,
    // with only chip 0 selected if the value is 0.
    LaunchedEffect(mayaView) {
        val v = AskBus.mayaView ?: return@LaunchedEffect
        view = v
        AskBus.mayaView = null
    }

    // keep the conversation at the bottom as messages and step cards arrive
    LaunchedEffect(msgs.size, busy, view, stepLog.size) {
        // Runs only in the chat view with at least one message. The target index grows by one
        // while busy to cover the steps item that is appended below the messages.
        if (view == 0 && msgs.isNotEmpty()) list.animateScrollToItem(msgs.size + (if (busy) 1 else 0))
    }

    Column(
        Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // page title, then the tabs
        ScreenHeader("Maya and her team", "Maya")
        Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf("Chat", "Team", "History", "Settings").forEachIndexed { i, label ->
                FilterChip(selected = view == i || (i == 1 && view == 5) || (i == 3 && view == 4), onClick = { view = i }, label = { Text(label) })
            }
            // Shows whatever text Agents.undoLast returns as a toast, then bumps rev so the
            // conversation is read again.
            if (Agents.canUndo()) TextButton(onClick = { Toast.makeText(ctx, Agents.undoLast(), Toast.LENGTH_SHORT).show(); rev++ }) { Text("Undo last action") }
        }

        when (view) {
            1 -> TeamView(onChange = { Agents.save(); rev++ }, openNews = { view = 5 }, openPrivacy = { view = 4 })
            5 -> NewsView { view = 1 }
            // Each history action saves through Agents.save before bumping rev; open and new also
            // switch back to the chat view.
            2 -> HistoryView(st, onOpen = { st.current = it; Agents.save(); view = 0; rev++ },
                onNew = { st.newConv(); Agents.save(); view = 0; rev++ },
                onDelete = { st.delete(it); Agents.save(); rev++ })
            3 -> AgentsView(st, onChange = { Agents.save(); rev++ }, openPrivacy = { view = 4 })
            4 -> PrivacyView { view = 3 }
            else -> {
                // no brain configured: guide to Settings
                val ready = if (st.brain == 1) Maya.configured() else Store.settings.openAiKey.isNotBlank()
                if (!ready) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Maya needs a brain.", fontWeight = FontWeight.SemiBold)
                            Muted("Add your OpenAI key in Settings and Maya and her team run on this phone. When you ask, a summary of your spending goes to OpenAI with your names, accounts and numbers hidden first. Message text never goes.")
                            Button(onClick = { view = 3 }) { Text("Open Settings") }
                        }
                    }
                } else {
                Office(live)
                LazyColumn(Modifier.weight(1f), state = list, verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // shown while the conversation is empty
                    if (msgs.isEmpty()) item { welcomeItem(st, live, stepLog, busyState, inputState, revState, tts) }
                    // Gets the State objects themselves rather than their values, so any write it
                    // makes reaches this screen's view, rev, busy and input.
                    items(msgs.size) { with(ChatItemContent(msgs, dark, st, viewState, revState, ctx, tts, busyState, live, stepLog, inputState)) { invoke(it) } }
                    // Added only while busy, after the messages, so the step log sits at the
                    // bottom of the conversation.
                    if (busy) item { StepsItem(stepLog) }
                }
                // composer: text field, mic and send on one pill
                Row(
                    Modifier.padding(top = 6.dp)
                        .clip(RoundedCornerShape(28.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    TextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("Ask Maya") }, maxLines = 3,
                        colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    Box(Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest)
                        .springClick { if (!busy) listen(mic, ctx) }, contentAlignment = Alignment.Center) {
                        MicIcon(MaterialTheme.colorScheme.onSurface)
                    }
                    // canSend only colours the button; the click always calls send, which itself
                    // rejects blank input and the busy state.
                    val canSend = input.isNotBlank() && !busy
                    Box(Modifier.size(44.dp).clip(CircleShape)
                        .background(if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest)
                        .springClick { send(st, live, stepLog, busyState, inputState, revState, tts, input) }, contentAlignment = Alignment.Center) {
                        SendIcon(if (canSend) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                }
            }
        }
    }
}

/**
 * Builds the engine at once and publishes it through tts. The init listener sets English (India)
 * only when initialisation reports SUCCESS; the returned dispose result shuts the engine down.
 */
private fun DisposableEffectScope.createTtsEffect(ctx: Context, tts: MutableState<TextToSpeech?>): DisposableEffectResult {
    val t = TextToSpeech(ctx) { s ->
        if (s == TextToSpeech.SUCCESS) tts.value?.language = Locale("en", "IN")
    }
    tts.value = t
    return onDispose { t.shutdown() }
}

// Reads out the first two sentences of a reply, with markup stripped.
internal fun speak(tts: MutableState<TextToSpeech?>, m: Msg) {
    // Uses the HTML form when present, otherwise plain text. It first drops script and style
    // blocks with their contents, then every remaining tag, then collapses whitespace and splits
    // after . ! or ? followed by space. It keeps two sentences and caps the result at 300
    // characters. Example: "<p>Spent ₹500. Up 10%! More.</p>" becomes "Spent ₹500. Up 10%!".
    val text = ((m.html ?: m.text)
        .replace(Regex("(?s)<(script|style).*?</\\1>"), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace(Regex("\\s+"), " ").trim())
        .split(Regex("(?<=[.!?])\\s+")).take(2).joinToString(" ").take(300)
    // The rupee sign is read as a word, so "₹500" is spoken as "rupees 500". QUEUE_FLUSH cuts off
    // anything already being spoken, and nothing is spoken if the engine is not yet set.
    if (text.isNotBlank()) tts.value?.speak(text.replace("₹", "rupees "), TextToSpeech.QUEUE_FLUSH, null, "maya")
}

internal fun send(st: AgentStore, live: SnapshotStateMap<String, String>, stepLog: SnapshotStateList<Pair<String, String>>,
         busy: MutableState<Boolean>, input: MutableState<String>, rev: MutableIntState, tts: MutableState<TextToSpeech?>, q: String) {
    // Blank text or a running reply makes the whole call a no-op.
    if (q.isNotBlank() && !busy.value) {
        // Falls back to a new conversation when the current id resolves to none.
        val c = st.conv(st.current) ?: st.newConv()
        st.add(c, Msg(true, q.trim()))
        Agents.save()
        input.value = ""
        // busy is set before the thread starts, so a second tap in the meantime is rejected by the
        // check above.
        busy.value = true
        live.clear(); stepLog.clear()
        live["maya"] = "work"
        // The bump makes ChatScreen read the conversation again, so the question shows before any
        // reply arrives.
        rev.intValue++
        Thread {
            // Agents.ask runs on a plain new Thread; both the step callback's state changes and
            // the final ones are wrapped in Agents.onMain.
            val m = Agents.ask(c, q.trim()) { who, step ->
                Agents.onMain {
                    // Marks every other agent still at "work" as "done", so after each step only
                    // the reporting agent is working. The keys are copied before the loop because
                    // it writes to the map.
                    live.keys.toList().forEach { if (live[it] == "work" && it != who) live[it] = "done" }
                    live[who] = "work"
                    // Skips a step whose text equals the last logged text, even if it comes from a
                    // different agent. For example, ("maya", "Reading SMS") followed by ("tom",
                    // "Reading SMS") logs only the first pair. Repeats that are not adjacent are
                    // kept.
                    if (stepLog.lastOrNull()?.second != step) stepLog.add(who to step)
                }
            }
            // Adds and saves the reply, clears busy, marks every agent seen in live as done and
            // bumps rev. Agents that never reported stay absent, so they show as idle.
            Agents.onMain {
                st.add(c, m)
                Agents.save()
                busy.value = false
                live.keys.toList().forEach { live[it] = "done" }
                rev.intValue++
                if (st.voiceReply) speak(tts, m)
            }
        }.start()
    }
}

/**
 * Launches the system recognizer in free-form mode for en-IN. If no app on the phone can handle
 * the intent, launch throws and the toast below is shown.
 */
internal fun listen(mic: ManagedActivityResultLauncher<Intent, ActivityResult>, ctx: Context, prompt: String = "Ask Maya") {
    try {
        mic.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt))
    } catch (e: Exception) {
        Toast.makeText(ctx, "No speech service on this phone", Toast.LENGTH_SHORT).show()
    }
}

/* Shown while the conversation is empty: a greeting and a few questions to start with. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun welcomeItem(st: AgentStore, live: SnapshotStateMap<String, String>, stepLog: SnapshotStateList<Pair<String, String>>,
                        busy: MutableState<Boolean>, input: MutableState<String>, rev: MutableIntState, tts: MutableState<TextToSpeech?>) {
    // The starter questions come from FollowUps.forQuestion with an empty question and an empty
    // list. A tapped chip is sent directly, and every chip is disabled while busy.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hi, I'm Maya.", fontWeight = FontWeight.SemiBold)
        Muted("Ask about your spending, cards, bills or goals. My team looks it up and shows how they know.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (q in FollowUps.forQuestion("", emptyList())) {
                AssistChip({ send(st, live, stepLog, busy, input, rev, tts, q) }, label = { Text(q) }, enabled = !busy.value)
            }
        }
    }
}

/* The steps the agents report while a reply is being built, one line each. */
@Composable
private fun StepsItem(stepLog: List<Pair<String, String>>) {
    // Shows "Thinking…" until the first step arrives; each later row pairs the agent's dot with
    // its step text.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (stepLog.isEmpty()) Muted("Thinking…")
        stepLog.forEach { (who, step) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AgentDot(who, 20.dp)
                Muted(step)
            }
        }
    }
}

@Composable internal fun ChatScreenPinLabel() = Text("Pin")
@Composable internal fun ChatScreenSpeakLabel() = Text("Speak")

/**
 * Draws one column per Roster agent, with the status colour taken from live and the fade taken
 * from the store.
 */
@Composable
private fun Office(live: Map<String, String>) {
    val store = Agents.store
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Roster.ALL.forEach { agent ->
            val state = live[agent.id]
            // Whether an agent is switched on is read from the store, separately from live, so a
            // switched-off agent at 40% opacity can still show a status dot.
            val on = store.isOn(agent.id)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.alpha(if (on) 1f else 0.4f)) {
                Box {
                    AgentDot(agent.id, 38.dp)
                    // Status dot: working, done, or idle
                    Box(Modifier.size(10.dp).align(Alignment.BottomEnd).clip(CircleShape)
                        .background(when { state == "work" -> MayaViolet; state == "done" -> OkColor; else -> MaterialTheme.colorScheme.outlineVariant }))
                }
                Text(agent.name, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

/* ---------------- History ---------------- */

@Composable
private fun HistoryView(st: AgentStore, onOpen: (String) -> Unit, onNew: () -> Unit, onDelete: (String) -> Unit) {
    // The New chat button always comes first, followed by either the empty notice or one card per
    // conversation.
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            OutlinedButton(onClick = onNew, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("＋ New chat") }
        }
        if (st.convs.isEmpty()) {
            item { Text("No past chats yet.", color = Ink2, modifier = Modifier.padding(24.dp)) }
        }
        // Snapshot of the conversations, keyed by id
        items(st.convs.toList(), key = { it.id }) { c ->
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Surface)) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the title opens that conversation through onOpen; long titles are
                    // cut at two lines.
                    Text(c.title, modifier = Modifier.weight(1f).clickable { onOpen(c.id) }.padding(6.dp),
                        fontWeight = FontWeight.Medium, maxLines = 2)
                    // onDelete runs before st.save(), so save runs after the caller has
                    // handled the deletion. A duplicate id would make the keyed list throw,
                    // because keys must be unique.
                    TextButton(onClick = { onDelete(c.id); st.save() }) { Text("Delete", color = Color(0xFFAD1D1D)) }
                }
            }
        }
    }
}

/* ---------------- Agents ---------------- */

@Composable
private fun AgentsView(st: AgentStore, onChange: () -> Unit, openPrivacy: () -> Unit) {
    val ctx = LocalContext.current
    // Set from the saved key only on first composition; later changes to the settings do not reset
    // the text being edited.
    val keyTextState = remember { mutableStateOf(Store.settings.openAiKey) }
    var keyText by keyTextState
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Text("Agents tap your DB, your SMS inbox (local read-only) or the web as tools. " +
            "Nothing leaves your device. An agent is just a prompt — like ChatGPT GPTs.",
            color = Ink2, modifier = Modifier.padding(12.dp)) }

        // Brain, model and cost; its key field shares keyText with the one below.
        item { with(AgentsViewItem(st, onChange, keyTextState)) { Content() } }

        item {
            Column {
                // Same order as the OAuth section below: st.save() runs before the outer
                // onChange().
                AgentEditor(st, showAdd = true, onChange = { st.save(); onChange() })

                Text("OpenAI API key (for agent model calls)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp))
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = keyText, onValueChange = { keyText = it },
                        modifier = Modifier.weight(1f), singleLine = true, placeholder = { Text("sk-…") })
                    // Saves a copy of the settings with the trimmed key, so a blank field stores a
                    // blank key. onChange then runs the caller's save and rev bump, so the chat
                    // view checks readiness again.
                    Button(onClick = {
                        val cfg = Store.settings.copy(openAiKey = keyText.trim()); Store.saveSettings(cfg)
                        onChange()
                    }, modifier = Modifier.padding(start = 6.dp)) { Text("Save") }
                }
            }
        }

        item { Text("OAuth linked accounts", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            color = Ink2, modifier = Modifier.padding(horizontal = 12.dp)) }
        item { OAuthLinkSection(ctx, onLinked = { st.save(); onChange() }) }

        item { Text("Privacy", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp)) }
        item {
            Button(onClick = openPrivacy, modifier = Modifier.padding(12.dp)) { Text("What agents can read on this device") }
        }
    }
}

/* The team, each agent switched on or off here. The team is fixed (Roster), so there is nothing
   for showAdd to add. */
@Composable
private fun AgentEditor(st: AgentStore, showAdd: Boolean, onChange: () -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        // One switch row per Roster agent; its state comes from st.isOn and its toggle handler
        // from AgentToggle for that agent.
        Roster.ALL.forEach { a ->
            ListRow(a.name, sub = a.role) { Switch(st.isOn(a.id), AgentToggle(st, a, onChange)) }
        }
    }
}

/* Accounts linked by sign-in. No sign-in service is built into the app, so nothing is linked and
   onLinked is never called. */
@Composable
private fun OAuthLinkSection(ctx: Context, onLinked: () -> Unit) {
    Muted("No accounts linked. The agents use only what is on this phone.", Modifier.padding(12.dp))
}

/* One row per suggestion: label and reason, then either the applied note or an Apply button.
   With more than one suggestion still open, an "Apply all" button follows. */
@Composable
internal fun Suggestions(list: List<JSONObject>, st: AgentStore, changed: () -> Unit) {
    // A suggestion counts as open when st.applied has no note for its id. optString returns "" for
    // a missing id, so all suggestions without an id share one entry, and applying one marks all
    // of them done.
    val open = list.filter { st.applied[it.optString("id")] == null }
    list.forEach { a ->
        val id = a.optString("id")
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(a.optString("label"), fontWeight = FontWeight.SemiBold)
                // The reason line appears only when "why" is non-blank.
                if (a.optString("why").isNotBlank()) {
                    Muted(a.optString("why"))
                }
            }
            val done = st.applied[id]
            if (done != null) {
                Muted(done, size = 13)
            } else {
                // The note from Agents.apply is stored and saved before changed() runs, so the
                // redraw already shows this row as done, and so does the next start.
                OutlinedButton(onClick = {
                    st.applied[id] = Agents.apply(a); Agents.save()
                    changed()
                }) {
                    Text("Apply")
                }
            }
        }
    }
    // Shown only with two or more open suggestions. For example, three suggestions with one
    // already applied give "Apply all 2", and only those two are passed to Agents.applyAll.
    if (open.size > 1) {
        OutlinedButton(onClick = {
            Agents.applyAll(open)
            changed()
        }) {
            Text("Apply all " + open.size, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Icons are drawn on a 24-unit grid scaled to the canvas width.
@Composable private fun MicIcon(c: Color) = Canvas(Modifier.size(20.dp)) {
    // Draws a 6×11 capsule body whose corner radius of 3 makes its ends fully round. Below it, a
    // 180° arc forms the lower half of a 14×13 oval, reaching y 18, and a short stem runs from 18
    // to 21.
    val u = size.width / 24f; val st = Stroke(1.8f * u, cap = StrokeCap.Round)
    drawRoundRect(c, Offset(9 * u, 3 * u), Size(6 * u, 11 * u), cornerRadius = CornerRadius(3 * u), style = st)
    drawArc(c, 0f, 180f, false, Offset(5 * u, 5 * u), Size(14 * u, 13 * u), style = st)
    drawLine(c, Offset(12 * u, 18 * u), Offset(12 * u, 21 * u), 1.8f * u, StrokeCap.Round)
}
/**
 * Draws an up arrow: a shaft from y 19 to the tip at (12, 5) and two strokes from (6, 11) and (18,
 * 11) meeting at that tip. At 20 dp, one unit is 20/24 dp.
 */
@Composable private fun SendIcon(c: Color) = Canvas(Modifier.size(20.dp)) {
    val u = size.width / 24f
    drawLine(c, Offset(12 * u, 19 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
    drawLine(c, Offset(6 * u, 11 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
    drawLine(c, Offset(18 * u, 11 * u), Offset(12 * u, 5 * u), 2.2f * u, StrokeCap.Round)
}
