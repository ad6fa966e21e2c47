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

@Composable
fun ChatScreen(goSetup: () -> Unit) {
    val ctx = LocalContext.current
    val st = Agents.store
    // Each State object is kept alongside its delegated var so helpers such as send and
    // MessageItem can read and write the same value.
    val viewState = remember { mutableIntStateOf(0) }
    var view by viewState // 0 chat, 1 team, 2 history, 3 settings, 4 privacy, 5 news
    val revState = remember { mutableIntStateOf(0) }
    var rev by revState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val live = remember { mutableStateMapOf<String, String>() }
    val stepLog = remember { mutableStateListOf<Pair<String, String>>() }
    val list = rememberLazyListState()
    val dark = useDark()

    // keyed on rev so the conversation refreshes when the store changes
    val conv = remember(rev, view) { st.conv(st.current) }
    // Keyed on conv too, so switching conversations re-reads the messages; toList gives the list
    // below a copy that store changes cannot alter mid-frame.
    val msgs = remember(rev, view, conv) { conv?.msgs?.toList() ?: emptyList() }

    // speech out
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    // Keyed on Unit, so the speech engine is set up once while this screen stays composed.
    DisposableEffect(Unit) { ttsEffect(ctx, tts) }

    // speech in
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is sent; a cancelled or empty result sends
            // nothing.
            r.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
                ?.let { send(st, live, stepLog, busyState, inputState, revState, tts, it) }
        }
    }

    // a question routed here through AskBus: open Chat and run it
    val pending = AskBus.pending
    LaunchedEffect(pending) {
        // Reads AskBus.pending again instead of the captured value, and does nothing when it is
        // null.
        val q = AskBus.pending ?: return@LaunchedEffect
        // Cleared before sending so the same question is not run a second time when this effect
        // restarts.
        AskBus.pending = null
        view = 0
        // no brain yet: put the question in the input so it is not lost
        if (!Maya.configured() && Store.settings.openAiKey.isBlank()) {
            input = q
        } else {
            send(st, live, stepLog, busyState, inputState, revState, tts, q)
        }
    }

    // open a specific screen when something elsewhere asks for it
    val mayaView = AskBus.mayaView
    LaunchedEffect(mayaView) {
        val v = AskBus.mayaView ?: return@LaunchedEffect
        view = v
        // Cleared after switching so the same request is applied only once.
        AskBus.mayaView = null
    }

    // keep the conversation at the bottom as messages and step cards arrive
    LaunchedEffect(msgs.size, busy, view, stepLog.size) {
        // Keyed on stepLog.size as well, so each new step card scrolls again while a reply is
        // being built.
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
            // rev++ makes conv and msgs read the store again after the undo.
            if (Agents.canUndo()) TextButton(onClick = { Toast.makeText(ctx, Agents.undoLast(), Toast.LENGTH_SHORT).show(); rev++ }) { Text("Undo last action") }
        }

        when (view) {
            // Every change here saves and then bumps rev, which refreshes the remembered
            // conversation.
            1 -> TeamView(save = { Agents.save(); rev++ }, openNews = { view = 5 }, openPrivacy = { view = 4 })
            5 -> NewsView { view = 1 }
            // Picking a conversation makes it current and returns to Chat.
            2 -> HistoryView(st, onPick = { st.current = it; Agents.save(); view = 0; rev++ },
                onNew = { st.newConv(); Agents.save(); view = 0; rev++ },
                onDelete = { st.delete(it); Agents.save(); rev++ })
            3 -> AgentsView(st, save = { Agents.save(); rev++ }, openPrivacy = { view = 4 })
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
                    // The state holders are passed down so actions on a message can send a
                    // follow-up and refresh the screen.
                    items(msgs.size) { MessageItem(msgs[it], dark, st, viewState, revState, ctx, tts, busyState, live, stepLog, inputState) }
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
                    // canSend only sets the send button colours; the click below passes input to
                    // send as it is.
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
