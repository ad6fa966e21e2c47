package app.velletra

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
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

@Composable
fun MemeOverlay() {
    val s = Memes.showing
    val cur = remember(s) { s }
    // Keyed on `cur`, so each new showing value disposes the previous player (stop, then release)
    // before a new one starts; only one sound plays at a time.
    DisposableEffect(cur) {
        var mp: MediaPlayer? = null
        if (cur != null) {
            val f = Memes.fileFor(cur.meme)
            // With no file for the meme the banner is cleared at once instead of showing silently.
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
                        // Clears only if this entry is still showing, so a newer meme that
                        // replaced it is not dismissed.
                        setOnCompletionListener { if (Memes.showing == cur) Memes.showing = null }
                        setOnErrorListener { _, _, _ ->
                            if (Memes.showing == cur) Memes.showing = null
                            // Returning true marks the error handled, so the completion listener
                            // is not also called.
                            true
                        }
                        // prepare() is synchronous, so start() can follow at once.
                        prepare()
                        start()
                    }
                } catch (e: Exception) {
                    Log.w("MoneyTrail", "meme sound failed", e)
                    // Any setup failure dismisses the banner too.
                    Memes.showing = null
                }
            }
        }
        onDispose {
            try {
                mp?.stop()
            } catch (_: Exception) {
                // already stopped / never started
            }
            // Runs even when stop() threw, so the player is always released.
            mp?.release()
        }
    }
    // Dismiss the banner after a timeout, sooner when muted. Effect is cancelled
    // if `cur` changes.
    LaunchedEffect(cur) {
        if (cur == null) return@LaunchedEffect
        // 3.5 s when muted, 30 s with sound; completion usually clears a shorter sound first.
        val l = if (Memes.muted()) 3500L else 30_000L
        delay(l)
        // Same guard as the listeners: a newer meme is left alone.
        if (Memes.showing == cur) Memes.showing = null
    }

    // Anchored to the bottom of the screen; only the strip itself is tappable
    // to dismiss.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The lambdas return the full height, so the strip slides in from just below its final
        // place.
        AnimatedVisibility(
            visible = s != null,
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            val c = cur ?: return@AnimatedVisibility
            // A little animated equalizer while playing — calm, not flashy. If
            // muted or reduce-motion, the bars sit still at a low static height.
            val inf = rememberInfiniteTransition(label = "eq")
            // Durations of 380, 470, 560 and 650 ms keep the four bars out of step; each swings
            // between 30% and 100% height.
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
                // Takes the leftover width so "Stop" stays at the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        c.meme.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The caption is hidden when blank or identical to the title.
                    if (c.caption.isNotBlank() && c.caption != c.meme.title) {
                        Text(
                            c.caption,
                            color = Color.White.copy(alpha = 0.75f),
                            fontSize = 12.sp,
                            maxLines = 2,
                        )
                    }
                }
                // Only a label; the tap is handled by the whole strip.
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
