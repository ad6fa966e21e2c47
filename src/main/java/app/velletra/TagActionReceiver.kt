/*
 * Handles taps on notification actions. A review answer carries "ans" and "key". Any other action
 * carries "id" and "tag". The notification is then dismissed.
 */
package app.velletra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import app.velletra.engine.Cls

class TagActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Store is initialised before any Store call below.
        Store.init(context)
        val ans = intent.getStringExtra("ans")
        if (ans != null) {
            val key = intent.getStringExtra("key") ?: return
            Store.answerReview(key, Cls.valueOf(ans))
        } else {
            val id = intent.getStringExtra("id") ?: return
            val tag = intent.getStringExtra("tag") ?: return
            // The tag "IGNORE" is handled by ignore rather than stored as a tag.
            if (tag == "IGNORE") Store.ignore(id) else Store.tag(id, tag)
        }
        // If "nid" is missing, notification id 0 is cancelled.
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("nid", 0))
    }
}
