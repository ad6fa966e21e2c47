/*
 * Arms a one-shot alarm aimed at DailyReceiver, and fire turns agent briefing items or upcoming
 * bills into one notification. briefOn in Agents.store picks the alarm hour, where the lines come
 * from and the title. fire initialises Store and Agents itself before reading them.
 */
package app.velletra

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.velletra.agents.Roster
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The daily push (at the brief hour, or 9am): today's briefing if "the team" is on,
 * otherwise just the next card bills due.
 */
object Daily {
    private const val CH = "brief"

    fun schedule(ctx: Context) {
        Agents.init(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The fixed request code 77 yields an equal PendingIntent on every call, so a new schedule
        // call replaces the pending alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(ctx, 77, Intent(ctx, DailyReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val hour = if (Agents.store.briefOn) Agents.store.briefHour else 9
        var at = LocalDateTime.now().withHour(hour).withMinute(0).withSecond(0).withNano(0)
        // If the hour has already passed, or is right now, the alarm moves to tomorrow: at 08:30
        // with hour 8, it is set for 08:00 the next day.
        if (!at.isAfter(LocalDateTime.now())) at = at.plusDays(1)
        // The alarm fires only once and may run while the device idles, so the following day needs
        // another schedule call.
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pi)
    }

    fun fire(ctx: Context) {
        Store.init(ctx); Agents.init(ctx)
        val lines = mutableListOf<String>()
        if (Agents.store.briefOn) {
            // Agent ids unknown to Roster are shown raw as the line prefix.
            Team.brief().forEach { lines += "${Roster.byId(it.agent)?.name ?: it.agent}: ${it.text}" }
        } else {
            Agents.upcomingBills(3).forEach { lines += Agents.billLine(it) }
        }
        if (lines.isEmpty()) return

        // On Android 13 and up, a missing notification permission means nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return

        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "Daily brief and bills", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 1, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(if (Agents.store.briefOn) "Your morning brief" else "Card bill coming up")
            .setContentText(lines.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setContentIntent(open).setAutoCancel(true)
        // The fixed id 7700 makes each new push replace the previous one if it is still showing.
        NotificationManagerCompat.from(ctx).notify(7700, b.build())
    }
}
