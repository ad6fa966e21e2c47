package app.velletra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The daily alarm: posts the brief or the coming card bills, then arms tomorrow's alarm. */
class DailyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Daily.fire(context)
        Daily.schedule(context)
    }
}
