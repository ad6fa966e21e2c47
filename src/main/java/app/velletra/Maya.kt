/*
 * Talks to the assistant over HTTP using the URL and token read from Store.settings on each call.
 * health() probes /health, and ask() posts a question to /ask along with recent chat turns and a
 * snapshot of the app's data, then turns the JSON reply into a Msg carrying proposed actions.
 * apply() carries out one such action against Store. snapshot() gathers settings, transactions,
 * accounts, review groups, card choices and news from Store and Team. When a Masker is given, the
 * body is masked before sending and the reply unmasked before parsing, so the reply's references
 * turn back into real values.
 */
package app.velletra

import android.util.Log
import app.velletra.agents.Msg
import app.velletra.engine.ChatHtml
import app.velletra.engine.Cls
import app.velletra.engine.Masker
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.format.TextStyle
import java.util.Locale

/**
 * Maya — the app's assistant, reached over HTTP at the configured URL and
 * authorised with the paired token.
 */
object Maya {

    /** True once both the Maya URL and token are set. */
    fun configured(): Boolean =
        Store.settings.mayaUrl.isNotBlank() && Store.settings.mayaToken.isNotBlank()

    /** Pings Maya's health endpoint and describes the result. */
    fun health(): String {
        // The failure text is the default: any Exception while connecting is swallowed and this
        // message is returned.
        var s = "Cannot reach Maya. Is maya/run.sh running, and are the phone and computer on the same Wi-Fi?"
        try {
            val c = URL(Store.settings.mayaUrl + "/health").openConnection() as HttpURLConnection
            c.connectTimeout = 4000
            c.readTimeout = 4000
            // Reading responseCode sends the request. Only exactly 200 counts as connected, so a
            // code such as 204 is reported as reached with that code.
            s = if (c.responseCode == 200) "Connected. Maya is awake."
                else "Reached the computer but got ${c.responseCode}."
        } catch (e: Exception) {}
        return s
    }

    /** Ask Maya one question. Returns her reply plus any actions she proposes, or an error message. */
    fun ask(question: String, history: List<Pair<Boolean, String>>, masker: Masker? = null): Pair<Msg?, String?> {
        return try {
            val hist = JSONArray()
            // Only the last eight turns are sent, each cut to 500 characters, which keeps the body
            // bounded. An empty history sends an empty array.
            history.takeLast(8).forEach { (fromUser, text) ->
                hist.put(JSONObject().put("fromUser", fromUser).put("text", text.take(500)))
            }
            val rawPayload = JSONObject()
                .put("question", question)
                .put("snapshot", snapshot())
                .put("history", hist).toString()
            // Masked before sending when a masker is given. A bare number taken as a reference (a time
            // in milliseconds) is put back, so the body stays JSON.
            val payload = masker?.let { masked(it, rawPayload) } ?: rawPayload
            val conn = URL(Store.settings.mayaUrl + "/ask")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            // Long read timeout: replies can be slow.
            conn.readTimeout = 190_000
            conn.doOutput = true
            conn.setRequestProperty("authorization", "Bearer ${Store.settings.mayaToken}")
            conn.setRequestProperty("content-type", "application/json")
            // String.toByteArray() encodes as UTF-8 by default, which matches the JSON content
            // type.
            conn.outputStream.use { it.write(payload.toByteArray()) }

            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null. The safe calls then leave
            // the body as an empty string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            when {
                // 401 is tested before the general failure branch so a bad token gets its own
                // message.
                code == 401 -> null to "Maya rejected the token. Copy it again from the computer."
                // The body's "error" field is used when the body parses as JSON and the field is
                // non-blank. Otherwise, for example, a 500 with a non-JSON page yields "Maya error
                // 500".
                code !in 200..299 -> null to
                    (runCatching { JSONObject(body).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Maya error $code")
                else -> {
                    // Unmasking happens before parsing so the masked references in the reply text
                    // and actions come back as the real values.
                    val clean = masker?.unmask(body) ?: body
                    val json = JSONObject(clean)
                    val actions = json.optJSONArray("actions") ?: JSONArray()
                    // html is filled only when the reply looks like HTML, and then it is cleaned;
                    // plain text leaves it null. Each action stays a raw JSONObject, ready to pass
                    // to apply().
                    Msg(fromUser = false,
                        text = json.optString("reply"),
                        html = json.optString("reply").takeIf { ChatHtml.looksLikeHtml(it) }?.let { ChatHtml.clean(it) },
                        actions = (0 until actions.length()).map { actions.getJSONObject(it) }) to null
                }
            }
        } catch (e: Exception) {
            // Timeouts, malformed reply JSON and connection errors all end here with the same
            // generic message.
            Log.w("MoneyTrail", "Maya failed", e)
            null to "Cannot reach Maya. Is maya/run.sh running on the computer?"
        }
    }

    /** [raw] as [m] masks it for sending: bare numbers after a key keep their digits. */
    fun masked(m: Masker, raw: String) = m.mask(raw).replace(Regex("(?<=\":)\\[REF_\\d+]")) { m.unmask(it.value) }

    /** Apply one of Maya's suggested actions. */
    fun apply(o: JSONObject): String = when (o.optString("kind")) {
        "tag" -> { Store.tag(o.getString("id"), o.getString("tag")); "Tagged" }
        "review" -> { Store.answerReview(o.getString("key"), Cls.valueOf(o.getString("answer"))); "Done" }
        "daily_cap" -> { Store.settings = Store.settings.copy(dailyCap = o.getDouble("amount")); Store.save(); "Daily cap set" }
        "monthly_limit" -> { Store.settings = Store.settings.copy(monthLimit = o.getDouble("amount")); Store.save(); "Monthly limit set" }
        else -> "Unknown suggestion"
    }

    // ---------------------------------------------------------------- snapshot

    /**
     * The data sent with every question: settings, recent transactions,
     * accounts, review groups, card choices and news.
     */
    fun snapshot(): JSONObject {
        val s = Store.settings
        /** Labels for the last three periods; transactions go back to the
         *  start of the oldest of them. */
        val periods = (0..2).map { back ->
            val r = Store.periodRange(back)
            // The label uses the period's start month and year in English, so a period that begins
            // mid-month is named after the month it starts in.
            val start = Store.periodStartDate(back)
            JSONObject()
                .put("label", start.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + start.year)
                .put("start", r.first)
                .put("end", r.second) }
        // Period 2 is the oldest of the three ranges, so its start is the earliest transaction
        // time sent.
        val from = Store.periodRange(2).first
        // Ignored transactions are left out. A non-debit transaction that counts as spend is
        // tagged "Card bills" instead of its own tag, and a missing tag is sent as JSON null. A
        // blank account falls back to "Cash" for cash entries, otherwise to the bank label.
        val txns = JSONArray(Store.txns.filter { it.status != Status.IGNORED && it.time >= from }.map { t ->
            JSONObject().put("id", t.id).put("time", t.time).put("amount", t.amount)
                .put("merchant", t.merchant)
                .put("tag", if (t.kind != Kind.DEBIT && Store.countsAsSpend(t)) "Card bills" else (t.tag ?: JSONObject.NULL))
                .put("cls", t.cls)
                .put("acct", t.acct.ifBlank { if (t.cash) "Cash" else t.bankLabel })
                .put("spend", Store.countsAsSpend(t))
                .put("refund", Store.countsAsRefund(t))
                .put("out", t.dirOut)
                .put("buy", t.kind == Kind.DEBIT)
                .put("buyRefund", t.kind == Kind.CREDIT && t.tag == "Refund")
                .put("card", t.isCard) })
        // generatedAt is epoch milliseconds at the time the snapshot is built, so it changes with
        // every question.
        return JSONObject()
            .put("generatedAt", System.currentTimeMillis())
            .put("settings", JSONObject()
                .put("salary", s.salary).put("monthLimit", s.monthLimit)
                .put("dailyCap", s.dailyCap).put("cardMode", s.cardMode)
                .put("allowanceToday", Store.dailyAllowance())
                .put("spentToday", Store.todaySpent())
                .put("salaryDay", s.salaryDay))
            .put("tags", JSONArray(Store.CATS))
            .put("periods", JSONArray(periods))
            .put("accounts", JSONArray(Store.accounts.map {
                // Account type names are lowercased with underscores turned into spaces, so
                // CREDIT_CARD becomes "credit card". A missing balance is sent as null.
                JSONObject().put("name", it.name).put("type", it.type.name.lowercase().replace('_', ' '))
                    .put("balance", it.balance ?: JSONObject.NULL) }))
            .put("review", JSONArray(Store.reviewGroups().map { (k, merch, group) ->
                JSONObject().put("key", k).put("name", merch)
                    .put("total", group.sumOf { it.amount }).put("count", group.size) }))
            .put("txns", txns)
            .put("best_card", JSONArray(Team.cardChoices().map { c ->
                JSONObject().put("card", c.name)
                    .put("bill_due_for_purchase_today", java.time.LocalDate.ofEpochDay(c.dueDay).toString())
                    .put("days_until_that_bill", c.days) }))
            .put("news",        JSONArray(
                Team.news().map { nw ->
                    JSONObject().put("company", nw.company)
                        .put("headline", nw.title)
                        .put("source", nw.source) }))
    }

}
