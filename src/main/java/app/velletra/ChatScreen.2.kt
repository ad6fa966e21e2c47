package app.velletra

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.widget.Toast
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

private fun readView(view: MutableIntState): Int = view.intValue
internal fun writeView(view: MutableIntState, i: Int) { view.intValue = i }

internal fun readRev(rev: MutableIntState): Int = rev.intValue
internal fun writeRev(rev: MutableIntState, i: Int) { rev.intValue = i }

internal fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }
private fun readInput(input: MutableState<String>): String = input.value
private fun writeInput(input: MutableState<String>, i: String) { input.value = i }
private fun readTts(tts: MutableState<TextToSpeech?>): TextToSpeech? = tts.value
private fun writeTts(tts: MutableState<TextToSpeech?>, t: TextToSpeech?) { tts.value = t }

private fun DisposableEffectScope.createTtsEffect(ctx: Context, tts: MutableState<TextToSpeech?>): DisposableEffectResult {
    // The engine object cannot be named in its own initializer, so the callback reads it back from
    // state. The language is set only after a successful init.
    val t = TextToSpeech(ctx) { s ->
        if (s == TextToSpeech.SUCCESS) readTts(tts)?.language = Locale("en", "IN")
    }
    writeTts(tts, t)
    return onDispose { t.shutdown() }
}

// Reads out the first two sentences of a reply, with markup stripped.
internal fun speak(tts: MutableState<TextToSpeech?>, m: Msg) {
    // Script and style blocks go first so their contents are not read aloud. For example,
    // "<p>Spent ₹500. Saved more! Next?</p>" becomes "Spent ₹500. Saved more!", capped at 300
    // characters.
    val text = ((m.html ?: m.text)
        .replace(Regex("(?s)<(script|style).*?</\\1>"), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace(Regex("\\s+"), " ").trim())
        .split(Regex("(?<=[.!?])\\s+")).take(2).joinToString(" ").take(300)
    // QUEUE_FLUSH cuts off any reply still being spoken.
    if (text.isNotBlank()) readTts(tts)?.speak(text.replace("₹", "rupees "), TextToSpeech.QUEUE_FLUSH, null, "maya")
}

internal fun send(st: AgentStore, live: SnapshotStateMap<String, String>, stepLog: SnapshotStateList<Pair<String, String>>,
         busy: MutableState<Boolean>, input: MutableState<String>, rev: MutableIntState, tts: MutableState<TextToSpeech?>, q: String) {
    // Blank input, or a send while a reply is pending, does nothing.
    if (q.isNotBlank() && !readBusy(busy)) {
        val c = st.conv(st.current) ?: st.newConv()
        st.add(c, Msg(true, q.trim()))
        Agents.save()
        writeInput(input, "")
        writeBusy(busy, true)
        live.clear(); stepLog.clear()
        live["maya"] = "work"
        writeRev(rev, readRev(rev) + 1)
        // The ask call runs off the main thread, and every state change is posted back through
        // onMain.
        Thread {
            val m = Agents.ask(c, q.trim()) { who, step ->
                Agents.onMain {
                    // Only one agent shows "work" at a time. Copying the keys lets the map be
                    // written while looping.
                    live.keys.toList().forEach { if (live[it] == "work" && it != who) live[it] = "done" }
                    live[who] = "work"
                    // A step equal to the last logged one is skipped, whoever sent it.
                    if (stepLog.lastOrNull()?.second != step) stepLog.add(who to step)
                }
            }
            Agents.onMain {
                st.add(c, m)
                Agents.save()
                writeBusy(busy, false)
                live.keys.toList().forEach { live[it] = "done" }
                writeRev(rev, readRev(rev) + 1)
                if (st.voiceReply) speak(tts, m)
            }
        }.start()
    }
}

private fun listen(mic: ManagedActivityResultLauncher<Intent, ActivityResult>, ctx: Context) {
    // launch throws when no app handles speech recognition.
    try {
        mic.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask Maya"))
    } catch (e: Exception) {
        Toast.makeText(ctx, "No speech service on this phone", Toast.LENGTH_SHORT).show()
    }
}

private fun selectView(i: Int, view: MutableIntState) {
    writeView(view, i)
}
