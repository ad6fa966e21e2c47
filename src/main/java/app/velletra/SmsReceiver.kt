package app.velletra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log

/** Captures bank SMS, parses and stores them, and shows the notification. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // Agents is loaded before ingest, so a card-bill SMS on a cold start is kept as a bill.
        Store.init(context); Agents.init(context)
        // A long SMS arrives in several parts. Bodies are joined in order, and the sender comes
        // from the first part.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val sender = parts.firstOrNull()?.originatingAddress ?: "unknown"
        val body = parts.joinToString("") { it.messageBody ?: "" }
        Log.d("LittUp", "SMS from $sender")

        val txn = Store.ingest(sender, body, System.currentTimeMillis()) ?: return Widgets.refresh(context)
        // Month and card usage, as fractions of their limits, before this txn.
        val m = Store.settings.monthLimit
        // Fraction before this txn. With net 4500, a spend of 500 and a limit of 10000, this gives
        // 0.40. Credits, or a zero limit, use the current fraction.
        val monthFracBefore = if (m > 0 && txn.kind == Kind.DEBIT)
            (Store.net() - if (Store.countsAsSpend(txn)) txn.amount else 0.0) / m
        else Store.monthUsedFrac()
        val card = txn.cardId?.let { id -> Store.cards.firstOrNull { it.id == id } }
        // Stays null when the txn has no card or the card has no cap, which avoids dividing by
        // zero.
        val cardFracBefore = if (card != null && card.cap > 0)
            (Store.cardUsed(card) - if (txn.kind == Kind.DEBIT) txn.amount else 0.0) / card.cap
        else null
        val before = Before(monthFracBefore, cardFracBefore)

        val fired = Agents.nudgesFor(txn)
        if (fired.isNotEmpty()) Notifier.nudge(context, txn, fired)

        Widgets.refresh(context)

        Agents.watch(context, txn)

        if (Store.claimAi(txn)) {
            // Asking AI for a suggestion: hold the receiver open until answered
            val pending = goAsync()
            Thread {
                val suggestion = try {
                    Ai.suggest(txn.merchant)
                } catch (e: Exception) {
                    null
                }
                Handler(Looper.getMainLooper()).post {
                    Store.setSuggestion(txn.id, suggestion)
                    Notifier.show(context, Store.txns.firstOrNull { it.id == txn.id } ?: txn, before)
                    pending.finish()
                }
            }.start()
        } else {
            Notifier.show(context, txn, before)
        }
    }
}
