/*
 * Keeps the meme settings, user-added clips and last-shown times in a singleton that is saved as
 * one JSON file in app storage, and shows one clip at a time in a banner at the bottom of the
 * screen. init must run first: it reads the clip names under assets/memes and reloads saved state,
 * and each change then rewrites the whole file through save. onAppOpen and onHome pick a meme
 * through MemePick, build a caption from spend figures, and set showing. MemeOverlay watches
 * showing, plays the clip's sound unless the ringer is off normal, and clears showing on
 * completion, error, timeout or tap. fileFor turns a meme into a local file, copying a built-in
 * clip out of the assets on first use.
 */
package app.velletra

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.velletra.engine.Meme
import app.velletra.engine.MemePick
import app.velletra.engine.Moment
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Built-in memes ship with the app; custom ones are copied onto the phone.
 */
object Memes {
    /**
     * Only onAppOpen and onHome check isInitialized; the other methods that touch files, assets or
     * the audio service assume init has already run.
     */
    private lateinit var app: Context

    // master switches
    var on by mutableStateOf(true)

    /** the once-per-open greeting */
    var onOpen by mutableStateOf(true)
    /**
     * When this is false, onHome hides the ANY key's real timestamp from MemePick (see there).
     */
    var random by mutableStateOf(true)
    var sound by mutableStateOf(true)

    /** memes the user added themselves */
    val custom = mutableStateListOf<Meme>()

    /** ids of memes the user switched off */
    val off = mutableStateListOf<String>()

    /** which situations a meme answers to */
    fun setMoments(m: Meme, moments: Set<Moment>) {
        // Only user-added memes match here; a built-in id finds nothing, so nothing changes and
        // nothing is saved.
        val i = custom.indexOfFirst { it.id == m.id }
        if (i >= 0) { custom[i] = custom[i].copy(moments = moments); save() }
    }
    /**
     * Maps a moment key, or "ANY_SHOWN", to the epoch millis of its last showing; it is saved
     * under "last" and passed to MemePick.
     */
    private val last = HashMap<String, Long>()

    /** the meme on screen right now, and its caption */
    var showing by mutableStateOf<Showing?>(null)
    /**
     * As a data class it compares by meme and caption, which MemeOverlay relies on when it checks
     * showing == cur before clearing.
     */
    data class Showing(val meme: Meme, val caption: String)

    // the memes shipped in assets/memes
    private val builtIn = listOf(
        Meme("b_money", "money_follows.mp4", "Money follows my brother",
            setOf(Moment.OPEN, Moment.GOOD, Moment.ANY), builtIn = true),
        Meme("b_chatur", "chatur.mp4", "Chatur: hey, what the hell is going on",
            setOf(Moment.OVER_DAY, Moment.ANY), builtIn = true),
        Meme("b_jisraah", "jis_raah.mp4", "Jis raah pe tum chal rahe ho beta",
            setOf(Moment.PACE), builtIn = true),
        Meme("b_marjaega", "mar_jaega.mp4", "Alia Bhatt: mar jaega tu",
            setOf(Moment.OVER_MONTH), builtIn = true)
    )

    /** clip names found under assets/memes */
    private var assets: Set<String> = emptySet()

    /**
     * Both getters are built again on each access; dir calls mkdirs every time, so the folder
     * exists before a copy is written into it.
     */
    private val file get() = File(app.filesDir, "memes.json")
    private val dir get() = File(app.filesDir, "memes").apply { mkdirs() }

    fun init(ctx: Context) {
        app = ctx.applicationContext
        assets = try {
            // A null listing or a failure leaves assets empty, and all() then hides every
            // built-in.
            app.assets.list("memes")?.toSet() ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
        try {
            // With no saved file the defaults stay and the lists are left as they are.
            if (!file.exists()) return
            // A parse error is only logged; fields set before the failure keep their new values,
            // so a broken custom entry keeps the entries before it.
            val o = JSONObject(file.readText())
            on = o.optBoolean("on", true)
            onOpen = o.optBoolean("onOpen", true)
            random = o.optBoolean("random", true)
            sound = o.optBoolean("sound", true)
            off.clear(); o.optJSONArray("off")?.let { a -> for (i in 0 until a.length()) off.add(a.getString(i)) }
            last.clear()
            o.optJSONObject("last")?.let { j -> j.keys().forEach { last[it] = j.getLong(it) } }
            custom.clear()
            o.optJSONArray("custom")?.let { a ->
                for (i in 0 until a.length()) {
                    val m = a.getJSONObject(i)
                    // The short keys "m", "f", "t" and "v" must match those written by save.
                    val mm = m.getJSONArray("m")
                    custom.add(
                        Meme(
                            id = m.getString("id"), file = m.getString("f"),
                            title = m.getString("t"),
                            // moment names no longer known are skipped
                            moments = (0 until mm.length())
                                .mapNotNull { runCatching { Moment.valueOf(mm.getString(it)) }.getOrNull() }
                                .toSet(),
                            video = m.optBoolean("v", true)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("MoneyTrail", "memes load failed", e)
        }
    }

    fun save() {
        // Writes the full state each time rather than a diff; a failed write is logged and the
        // in-memory state stays as it is.
        val o = JSONObject()
            .put("on", on).put("onOpen", onOpen)
            .put("random", random).put("sound", sound)
            .put("off", JSONArray(off.toList()))
            .put("last", JSONObject(last))
        val a = JSONArray()
        custom.forEach {
            a.put(
                JSONObject().put("id", it.id).put("f", it.file).put("t", it.title)
                    .put("m", JSONArray(it.moments.map { m -> m.name }))
                    .put("v", it.video)
            )
        }
        o.put("custom", a)
        try {
            file.writeText(o.toString())
        } catch (e: Exception) {
            Log.w("MoneyTrail", "memes save failed", e)
        }
    }

    /** every meme, off ones included, with on set. built-ins only if their clip
     *  is in the assets */
    fun all(): List<Meme> =
        builtIn.filter { it.file in assets }.map { it.copy(on = it.id !in off) } +
            custom.map { it.copy(on = it.id !in off) }

    /** records when this key last showed, then puts the meme on screen */
    private fun show(m: Meme, caption: String, key: String) {
        val now = System.currentTimeMillis()
        // "ANY_SHOWN" is stamped on every showing alongside the given key, so the saved map always
        // holds the most recent showing of any kind.
        last[key] = now; last["ANY_SHOWN"] = now
        save()
        // showing is set after save, so the recorded times are on disk before the overlay reacts.
        showing = Showing(m, caption)
    }

    /** the greeting on app open, if the switches allow and nothing is showing */
    fun onAppOpen() {
        if (!::app.isInitialized || !on || !onOpen || showing != null) return
        // The seed is a random int from 0 to 999; a null pick means nothing is shown and nothing
        // is recorded.
        val m = MemePick.forOpen(all(), last, System.currentTimeMillis(), (Math.random() * 1000).toInt())
            ?: return
        // Clamped at zero: an allowance of 500 with 650 spent gives -150, which becomes 0 in the
        // caption.
        val left = (Store.dailyAllowance() - Store.todaySpent()).coerceAtLeast(0.0)
        show(m, "${inr(left)} left for today.", "OPEN")
    }

    /** picks a moment from this month's and today's spend, then a meme for it */
    fun onHome() {
        if (!::app.isInitialized || !on || showing != null) return
        val allow = Store.dailyAllowance()
        val today = Store.todaySpent()
        val f = Team.forecast()
        // overMonth needs a positive limit, so a limit of 0 never counts as over; likewise
        // overToday needs a positive daily allowance.
        val m = MemePick.moment(
            overMonth = Store.net() > Store.settings.monthLimit && Store.settings.monthLimit > 0,
            overToday = allow > 0 && today > allow,
            paceOver = f != null && f.over > 0
        )
        // forHome gives back the moment it chose with the meme, or null to show nothing; the plus
        // builds a new map, so the stored last map keeps the real ANY time.
        val (pm, meme) = MemePick.forHome(
            all(), m,
            // with random off, ANY gets a far-future timestamp
            if (random) last else last + mapOf("ANY" to Long.MAX_VALUE / 2),
            System.currentTimeMillis(), (Math.random() * 6000).toInt()
        ) ?: return

        // The key is the chosen moment's name, e.g. "PACE", so each moment gets its own last-shown
        // time.
        show(
            meme,
            when (pm) {
                // E.g. a net of 52000 against a limit of 50000 gives "2000 over this month's
                // limit", formatted by inr.
                Moment.OVER_MONTH -> "${inr(Store.net() - Store.settings.monthLimit)} over this month's limit."
                Moment.PACE -> "At this pace the month ends near ${inr(f!!.projected)}. " +
                    "Limit is ${inr(Store.settings.monthLimit)}."
                // E.g. 700 spent against an allowance of 500 gives 200 over.
                Moment.OVER_DAY -> "${inr(today - allow)} over today's cap."
                else -> "${inr((Store.settings.monthLimit - Store.net()).coerceAtLeast(0.0))} left this month."
            },
            pm.name
        )
    }

    /** show it now, whatever the gates say */
    fun preview(m: Meme) {
        // Skips the on switch, the last-shown times and save; when not muted the caption is blank,
        // and the overlay then hides the caption line.
        showing = Showing(m, if (muted()) "Your phone is on silent, so no sound." else "")
    }

    /**
     * A user-added meme resolves only if its copied file still exists; a built-in is copied out of
     * the assets when missing; any failure returns null, and the overlay then clears the banner.
     */
    fun fileFor(m: Meme): File? {
        try {
            if (!m.builtIn) return File(dir, m.file).takeIf { it.exists() }
            val f = File(dir, m.file)
            if (f.exists()) return f
            // pulled out of the apk once, so it lives on the phone from then on
            app.assets.open("memes/${m.file}").use { i -> f.outputStream().use { i.copyTo(it) } }
            return f
        } catch (e: Exception) {
            return null
        }
    }

    /** copies a picked sound or video into the memes folder */
    fun add(uri: Uri): String {
        // An unknown type comes back as null, becomes an empty string, and is rejected below.
        val type = app.contentResolver.getType(uri).orEmpty()
        val video = type.startsWith("video")
        if (!video && !type.startsWith("audio")) return "Pick a sound or a video (only its sound plays)"
        // The title is the picked file's display name; a missing cursor, row or column falls back
        // to "My meme".
        val title = runCatching {
            app.contentResolver.query(uri, null, null, null, null)?.use {
                it.moveToFirst()
                it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
        }.getOrNull() ?: "My meme"
        val id = "c" + System.currentTimeMillis()
        val ext = when {
            video -> "mp4"
            type.substringAfter('/') in setOf("mp4", "x-m4a") -> "m4a"
            type.substringAfter('/') == "mpeg" -> "mp3"
            type.substringAfter('/') in setOf("aac", "ogg", "wav", "m4a", "amr", "3gpp") ->
                type.substringAfter('/')
            else -> "m4a"
        }
        return try {
            // A null stream makes !! throw, which the catch turns into the returned message.
            app.contentResolver.openInputStream(uri)!!
                .use { i -> File(dir, "$id.$ext").outputStream().use { i.copyTo(it) } }
            // E.g. "wm_funny_cat_meme.mp4" becomes "wm_funny_cat_meme", then "funny_cat_meme",
            // then "funny cat meme", then "funny cat"; a new meme answers only to ANY.
            custom.add(
                Meme(
                    id, "$id.$ext",
                    title.substringBeforeLast('.')
                        .removePrefix("wm_")
                        .replace('_', ' ')
                        // strip words like meme/video/template/download
                        .replace(Regex("(?i)\\s*(meme|video|template|download)\\b"), "").trim()
                        .ifBlank { "My meme" },
                    setOf(Moment.ANY), video = video
                )
            )
            // The returned string is the message for the user: "Added" or the failure text.
            save()
            "Added"
        } catch (e: Exception) {
            "Could not add it: ${e.message}"
        }
    }

    /**
     * For a built-in only the local copy is deleted, since it is never in custom; its id also
     * leaves off, so it comes back switched on.
     */
    fun remove(m: Meme) {
        custom.removeAll { it.id == m.id }
        File(dir, m.file).delete() // a built-in is copied back from the assets on next use
        off.remove(m.id)
        save()
    }

    fun toggle(m: Meme) {
        // all() reads this list back as each meme's on flag, so toggling flips that flag.
        if (m.id in off) off.remove(m.id) else off.add(m.id)
        save()
    }

    /** true when the ringer is not in normal mode */
    fun muted(): Boolean {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate and silent both count as muted.
        return am.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }
}

/**
 * Shows the current Showing as a tappable strip and plays its file through a MediaPlayer owned by
 * the DisposableEffect. Both effects are keyed on cur, so a new Showing disposes the old player
 * and restarts the timeout. Every path that clears showing first checks that the Showing has not
 * been replaced, except an explicit tap.
 */
@Composable
fun MemeOverlay() {
    val s = Memes.showing
    val cur = remember(s) { s }
    // When fileFor returns null, showing is cleared at once and no player is made.
    DisposableEffect(cur) {
        var mp: MediaPlayer? = null
        if (cur != null) {
            val f = Memes.fileFor(cur.meme)
            if (f == null) {
                Memes.showing = null
            } else if (!Memes.muted()) {
                try {
                    mp = MediaPlayer().apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                        )
                        setDataSource(f.absolutePath)
                        // Comparing with cur keeps a late completion of an older clip from
                        // clearing a newer banner.
                        setOnCompletionListener { if (Memes.showing == cur) Memes.showing = null }
                        setOnErrorListener { _, _, _ ->
                            if (Memes.showing == cur) Memes.showing = null
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            true
                        }
                        // prepare is the blocking form and returns once the file is ready to play.
                        prepare()
                        start()
                    }
                } catch (e: Exception) {
                    Log.w("MoneyTrail", "meme sound failed", e)
                    Memes.showing = null
                }
            }
        }
        // Runs when cur changes or the overlay leaves composition; stop can throw in some player
        // states, so it is guarded, and release always follows.
        onDispose {
            try {
                mp?.stop()
            } catch (_: Exception) {
                // already stopped / never started
            }
            mp?.release()
        }
    }
    // Dismiss the banner after a timeout, sooner when muted. Effect is cancelled
    // if `cur` changes.
    LaunchedEffect(cur) {
        if (cur == null) return@LaunchedEffect
        delay(if (Memes.muted()) 3500L else 30_000L)
        if (Memes.showing == cur) Memes.showing = null
    }

    // Anchored to the bottom of the screen; only the strip itself is tappable
    // to dismiss.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(
            visible = s != null,
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            val c = cur ?: return@AnimatedVisibility
            // A little animated equalizer while playing — calm, not flashy. If
            // muted or reduce-motion, the bars sit still at a low static height.
            val inf = rememberInfiniteTransition(label = "eq")
            // Four bars move between 0.3 and 1 of the 22dp row height, with half-cycles of 380,
            // 470, 560 and 650 ms, so they drift out of step.
            val bars = List(4) { i ->
                inf.animateFloat(
                    0.3f, 1f,
                    infiniteRepeatable(tween(380 + i * 90), RepeatMode.Reverse),
                    label = "b$i",
                )
            }
            // A rounded strip above the bottom of the screen. Tap to dismiss.
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 104.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF161A22))
                    .clickable { Memes.showing = null }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.height(22.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    bars.forEach { b ->
                        Box(
                            Modifier
                                .width(4.dp)
                                .fillMaxHeight(if (Memes.muted() || Motion.reduce) 0.4f else b.value)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFF4ADE9B)),
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        c.meme.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The caption is hidden when blank or equal to the title, e.g. a preview with
                    // sound on.
                    if (c.caption.isNotBlank() && c.caption != c.meme.title) {
                        Text(
                            c.caption,
                            color = Color.White.copy(alpha = 0.75f),
                            fontSize = 12.sp,
                            maxLines = 2,
                        )
                    }
                }
                // Only a label; the tap is handled by the whole strip's clickable.
                Text(
                    "Stop",
                    color = Color(0xFF4ADE9B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
