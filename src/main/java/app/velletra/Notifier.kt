/*
 * Builds and posts the phone notifications for a transaction, reading live totals and settings
 * from Store. show checks each transaction against four shapes in a fixed order: a paid card bill,
 * a move between own accounts, a question about a possible own account, and otherwise an ordinary
 * payment or refund with numbers and a verdict line. The verdict comes from suitsLine, which
 * compares today's fractions with the caller's Before snapshot, so a message fires only on the
 * payment that crosses a limit. Buttons are broadcast PendingIntents to TagActionReceiver whose
 * request codes are offset from the notification id, so each button keeps its own extras.
 */
package app.velletra

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.velletra.engine.merchantKey

object Notifier {
    private const val CHANNEL = "txn"
    private const val CHANNEL_MOVES = "moves"
    /**
     * Both answer and action send this one action string, so the receiver can tell a review answer
     * from a tag choice only by the extras: key and ans versus id and tag.
     */
    const val ACTION_TAG = "app.littup.TAG"

    /**
     * Called before every post. Re-creating a channel with an existing id is harmless, but Android
     * keeps the importance it was first given, so changing the values here does not affect
     * installs that already have the channel.
     */
    private fun channel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "New payments", NotificationManager.IMPORTANCE_HIGH))
        // Moves between your own accounts are not spending, so they get their own quiet channel.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_MOVES, "Moves between your accounts", NotificationManager.IMPORTANCE_LOW))
    }

    // The Suits verdict on a single payment. Compares the state now (and in [before]) against the
    // configured thresholds, so the line only appears when a limit is crossed.
    fun suitsLine(t: Txn, before: Before): String? {
        val s = Store.settings
        val now = Store.monthUsedFrac()
        // warnPct is a whole percent, so a setting of 80 gives 0.8.
        val warn = s.warnPct / 100.0
        if (t.kind == Kind.DEBIT) {
            // The over-limit test runs before the warning test, so a payment that jumps from 0.7
            // to 1.05 gets only the over-limit line. The next debit has before.monthFrac at 1.05
            // or more, so the line does not repeat.
            if (now >= 1.0 && before.monthFrac < 1.0)
                // Net spending minus the month limit is the amount over, e.g. 52,000 against a
                // 50,000 limit shows 2,000.
                return "EMOTIONAL DAMAGE. You just got Litt up. ${inr(Store.net() - s.monthLimit)} over."
            if (now >= warn && before.monthFrac < warn)
                return "Easy there, Louis. ${s.warnPct}% gone."
            val card = t.cardId?.let { id -> Store.cards.find { it.id == id } }
            // A card with no cap, or a snapshot with no card fraction, skips the card checks
            // entirely.
            if (card != null && card.cap > 0 && before.cardFrac != null) {
                // Example: 8,500 used on a 10,000 cap gives 0.85; if before.cardFrac was 0.7, the
                // 80% line fires.
                val f = Store.cardUsed(card) / card.cap
                if (f >= 1.0 && before.cardFrac < 1.0)
                    return "${card.name} is over its cap. Harvey would not approve."
                if (f >= 0.8 && before.cardFrac < 0.8)
                    return "${card.name} is at ${pctText(f)} of its cap."
            }
        } else if (t.kind == Kind.CREDIT) {
            // A credit always gets this line whatever the snapshot; transfers and other kinds fall
            // through to null.
            return "Money back. Pay up, Mike."
        }
        return null
    }

    fun show(ctx: Context, t: Txn, before: Before) {
        // On Android 13 and later without the notification permission, nothing is posted and no
        // channel is created.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channel(ctx)
        // Request code 0 with no extras, so every plain tap-to-open intent from show shares one
        // PendingIntent.
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Derived from the transaction id, so posting the same transaction again replaces its
        // earlier notification instead of adding a second one.
        val nid = t.id.hashCode()

        // A paid card bill, when spending is counted on a bill basis.
        if (t.cls == "CARD_BILL" && t.dirOut && Store.billBasis()) {
            val n = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Card bill paid ${inr(t.amount)}")
                .setContentText("Counted in this month's spending. Month limit ${pctText((1 - Store.monthUsedFrac()).coerceAtLeast(0.0))} left.")
                .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            NotificationManagerCompat.from(ctx).notify(nid, n.build())
            return
        }

        // Between your own accounts: one line on the quiet channel, not counted as spending.
        if (t.kind == Kind.TRANSFER && t.cls != "REVIEW") {
            // Falls back to the bank label when no account text was captured.
            val from = if (t.acct.isBlank()) t.bankLabel else t.acct
            val to = t.tag ?: "Transfer"
            val verb = if (t.dirOut) "Moved" else "Received"
            val n = NotificationCompat.Builder(ctx, CHANNEL_MOVES).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("$verb ${inr(t.amount)} · $to")
                .setContentText("$from · ${t.merchant}. Not counted as spending.")
                .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_LOW)
            NotificationManagerCompat.from(ctx).notify(nid, n.build())
            return
        }

        // Possibly your own account: this push asks rather than reports, so it carries answer buttons.
        if (t.cls == "REVIEW") {
            // Answers are keyed by merchant, not by transaction id.
            val key = merchantKey(t.merchant)
            val n = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("${inr(t.amount)} to ${t.merchant}")
                .setContentText("Is this your own account? It is not counted until you answer.")
                .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, "My account", answer(ctx, nid, key, "OWN", 1))
                .addAction(0, "My pot", answer(ctx, nid, key, "SET_ASIDE", 2))
                .addAction(0, "A payment", answer(ctx, nid, key, "SPEND", 3))
            NotificationManagerCompat.from(ctx).notify(nid, n.build())
            return
        }

        val card = t.cardId?.let { id -> Store.cards.find { it.id == id } }
        // Everything the payment touches: today's spending and allowance, the month limit and salary,
        // and the card if there is one. One verdict line at the top, then the numbers.
        val today = Store.todaySpent()
        val budget = Store.dailyAllowance()
        val lines = mutableListOf<String>()
        if (t.kind == Kind.DEBIT)
            // The over-cap note needs a positive allowance, so a zero allowance never reports
            // being over.
            lines += "Today ${inr(today)} of ${inr(budget)}" +
                if (budget > 0 && today > budget) " · over today's cap" else ""
        // Remaining share is clamped at zero, so 120% used shows 0% left rather than a negative
        // value.
        lines += "Month limit ${pctText((1 - Store.monthUsedFrac()).coerceAtLeast(0.0))} left · " +
            "Salary ${pctText(Store.salaryLeftFrac())} left"
        if (card != null && card.cap > 0)
            lines += "${card.name} cap ${pctText(Store.cardLeftFrac(card))} left"

        val suits = suitsLine(t, before)
        val sign = if (t.kind == Kind.CREDIT) "+" else ""
        val title = "$sign${inr(t.amount)} · ${t.merchant}"

        val credit = t.kind == Kind.CREDIT
        // Credit is checked before tag status, so a tagged refund still reads as money back.
        val attribution = when {
            credit -> "Money back on ${if (t.acct.isBlank()) t.bankLabel else t.acct}"
            t.status == Status.TAGGED -> "Tagged ${t.tag} automatically · ${if (t.acct.isBlank()) t.bankLabel else t.acct}"
            else -> "Looks like ${t.suggested} · ${if (t.acct.isBlank()) t.bankLabel else t.acct}"
        }
        val big = buildString {
            append(attribution)
            lines.forEach { append("\n").append(it) }
            if (suits != null) append("\n").append(suits)
        }

        val b = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title).setContentText(attribution)
            .setStyle(NotificationCompat.BigTextStyle().bigText(big))
            .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)

        // Depends on the exact opening text returned by suitsLine; rewording that message silently
        // drops the large icon.
        if (suits != null && suits.startsWith("EMOTIONAL DAMAGE"))
            // The resource is decoded and scaled to 192 by 192 pixels each time this branch runs.
            b.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ctx.resources, R.drawable.emotional_damage), 192, 192, true))

        if (t.kind == Kind.DEBIT) {
            if (t.status == Status.TAGGED) {
                // Already tagged: offer to open the app to change it.
                b.addAction(0, "Change tag", PendingIntent.getActivity(ctx, nid + 1,
                    Intent(ctx, MainActivity::class.java).putExtra("go", "tag"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else {
                // The guessed tag uses offset 1, Not an expense uses 2 and the alternative uses 3,
                // so all three buttons keep separate extras.
                b.addAction(0, "Tag ${t.suggested}", action(ctx, nid, t.id, t.suggested, 1))
                // Second choice: Shopping when the guess is Misc, otherwise Misc.
                val alt = if (t.suggested == "Misc") "Shopping" else "Misc"
                b.addAction(0, alt, action(ctx, nid, t.id, alt, 3))
            }
            b.addAction(0, "Not an expense", action(ctx, nid, t.id, "IGNORE", 2))
        } else if (t.kind == Kind.CREDIT) {
            // A refund gets one button, using the same IGNORE answer as a debit.
            b.addAction(0, "Not a refund", action(ctx, nid, t.id, "IGNORE", 2))
        }

        NotificationManagerCompat.from(ctx).notify(nid, b.build())
    }

    // A quiet prompt that Maya found something worth the user's attention.
    fun nudge(ctx: Context, t: Txn, lines: List<String>) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channel(ctx)
        // Request code 2 keeps this intent, with its go extra, apart from the code-0 intent in
        // show, so neither overwrites the other's extras.
        val open = PendingIntent.getActivity(ctx, 2, Intent(ctx, MainActivity::class.java).putExtra("go", "maya"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL_MOVES).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Maya noticed something").setContentText(lines.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setContentIntent(open).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_LOW)
        // Adding 9 keeps the nudge from replacing the payment notification that uses this
        // transaction's plain hash.
        NotificationManagerCompat.from(ctx).notify(t.id.hashCode() + 9, n.build())
    }

    /**
     * Carries the merchant key and a class answer for review prompts, while action carries the
     * transaction id and a tag.
     */
    private fun answer(ctx: Context, nid: Int, key: String, cls: String, n: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, nid + n,
            Intent(ctx, TagActionReceiver::class.java).setAction(ACTION_TAG)
                .putExtra("key", key).putExtra("ans", cls).putExtra("nid", nid),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun action(ctx: Context, nid: Int, id: String, tag: String, n: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, nid + n,
            Intent(ctx, TagActionReceiver::class.java).setAction(ACTION_TAG)
                .putExtra("id", id).putExtra("tag", tag).putExtra("nid", nid),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
