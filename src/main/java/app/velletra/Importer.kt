package app.velletra

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object Importer {

    private fun readInbox(ctx: Context, since: Long): List<Triple<String, String, Long>> {
        val out = mutableListOf<Triple<String, String, Long>>()
        ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"),
            arrayOf("address", "body", "date"),
            "date >= ?", arrayOf(since.toString()), "date ASC"
        )?.use { c ->
            while (c.moveToNext()) out += Triple(
                c.getString(0) ?: "unknown", c.getString(1) ?: "", c.getLong(2))
        }
        return out
    }

    /** First import / manual "rescan": read back [days] of inbox history. */
    fun importInbox(ctx: Context, days: Int = 90): Int {
        Store.init(ctx)
        // The Long literal keeps the product from overflowing Int: 90 days is 7,776,000,000 ms.
        val n = Store.ingestMany(readInbox(ctx, System.currentTimeMillis() - days * 86_400_000L))
        Store.settings = Store.settings.copy(lastScan = System.currentTimeMillis()); Store.save()
        return n
    }

    /**
     * Scans the inbox from the last scan onward (or [days] back when forced or never
     * scanned). Reading happens on a background thread; ingesting on the main thread.
     */
    fun scan(ctx: Context, force: Boolean = false, days: Int = 90, onDone: ((Int) -> Unit)? = null) {
        Store.init(ctx)
        val last = Store.settings.lastScan
        val since = if (force || last == 0L) System.currentTimeMillis() - days * 86_400_000L
                    else last - 10 * 60_000L            // 10-minute overlap so nothing slips through
        Thread {
            // A read failure yields null: nothing is added and lastScan stays, so the next scan
            // reads the same messages again. onDone still runs.
            val rows = try { readInbox(ctx, since) } catch (_: Exception) { null }
            // Store is touched only on the main thread.
            Handler(Looper.getMainLooper()).post {
                val n = Store.ingestMany(rows ?: emptyList())
                if (rows != null) { Store.settings = Store.settings.copy(lastScan = System.currentTimeMillis()); Store.save() }
                onDone?.invoke(n)
            }
        }.start()
    }
}
