/*
 * Renders one chat message as an item of a lazy list, choosing the layout by whether the message
 * came from the user. The data class bundles the message list, theme flag, store and shared
 * Compose state so the item body can read and change them, and invoke is called with an index into
 * msgs. An assistant message shows its answer, an optional masking badge, suggestions, pin and
 * speak buttons, and, on the newest message only, follow-up chips that pass the same shared state
 * into send.
 */
package app.velletra

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.agents.AgentStore
import app.velletra.agents.Msg
import app.velletra.agents.Pin
import app.velletra.engine.ChatHtml

internal data class ChatItemContent(
    val msgs: List<Msg>,
    val dark: Boolean,
    val store: AgentStore,
    val view: MutableIntState,
    val rev: MutableIntState,
    val ctx: Context,
    val tts: MutableState<TextToSpeech?>,
    val busy: MutableState<Boolean>,
    val live: SnapshotStateMap<String, String>,
    val stepLog: SnapshotStateList<Pair<String, String>>,
    val input: MutableState<String>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val m = msgs[i]
        if (m.fromUser) {
            // User message: plain right-aligned bubble.
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) { Text(m.text) }
            }
        } else {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Answer: HTML report (web widget) or plain text.
                if (m.html != null) {
                    // The HTML is wrapped with the dark flag, so the web view follows the current
                    // theme.
                    ChatWeb(ChatHtml.wrap(m.html, dark))
                } else Text(m.text)
                // "How I know" line.
                if (m.checked.isNotBlank()) Muted("How I know: " + m.checked, size = 12)
                // A negative masked count shows no badge. Zero gives the "nothing personal found"
                // text, and a positive count is shown as a number, e.g. 3 gives "Sent masked · 3
                // hidden". Tapping the badge sets view to 4.
                if (m.masked >= 0) {
                    Row(
                        Modifier.clip(RoundedCornerShape(12.dp)).clickable { view.intValue = 4 }
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        ShieldIcon(MaterialTheme.colorScheme.primary, 14.dp)
                        Text(
                            if (m.masked == 0) "Sent masked · nothing personal found"
                            else "Sent masked · ${m.masked} hidden",
                            color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The callback only increments rev, a shared counter that other composables
                // reading it can use to refresh.
                Suggestions(m.actions, store) { rev.intValue++ }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (m.html != null) TextButton({
                        // The pin title is the text of the nearest user message before this one.
                        // For example, with [user "a", answer, user "b", answer] and i = 3 the
                        // title is "b". If no earlier user message exists, the title is "Saved
                        // answer".
                        val q = msgs.take(i).lastOrNull { it.fromUser }?.text ?: "Saved answer"
                        // Inserting at index 0 keeps the newest pin first in the list.
                        store.pins.add(0, Pin("p" + System.currentTimeMillis(), q, m.html, System.currentTimeMillis()))
                        // The save runs after the pin is added, so the stored data includes it.
                        Agents.save(); Toast.makeText(ctx, "Pinned to Home", Toast.LENGTH_SHORT).show()
                    }) { ChatScreenPinLabel() }
                    // The speak button is shown for every assistant message, whether or not it has
                    // HTML.
                    TextButton({ speak(tts, m) }) { ChatScreenSpeakLabel() }
                }
                // Follow-up suggestion chips on the latest answer.
                if (i == msgs.lastIndex && !busy.value && m.followUps.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (q in m.followUps) {
                            // The chip is disabled while busy, and the click lambda checks
                            // busy.value again when it runs, so a tapped question starts no new
                            // send while one is already in progress.
                            AssistChip(
                                { if (!busy.value) send(store, live, stepLog, busy, input, rev, tts, q) },
                                label = { Text(q) }, enabled = !busy.value,
                            )
                        }
                    }
                }
            }
        }
    }
}
