package app.velletra

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.velletra.agents.AgentRunner
import app.velletra.agents.AgentStore
import app.velletra.agents.AgentTools
import app.velletra.agents.Conv
import app.velletra.agents.LlmException
import app.velletra.agents.MaskingLlm
import app.velletra.agents.Msg
import app.velletra.agents.OpenAiLlm
import app.velletra.agents.SentEntry
import app.velletra.engine.Bill
import app.velletra.engine.Brief
import app.velletra.engine.BriefInput
import app.velletra.engine.ChatHtml
import app.velletra.engine.DueParser
import app.velletra.engine.FollowUps
import app.velletra.engine.InRow
import app.velletra.engine.Insights
import app.velletra.engine.MaskLevel
import app.velletra.engine.Nudges
import app.velletra.engine.Period
import java.io.File
import org.json.JSONObject

/** The agents: chat, suggestions with undo, card bills, the morning brief and payment nudges. */
object Agents {
    lateinit var store: AgentStore
    private var ready = false
    private val cache = HashMap<String, Pair<Long, Msg>>()   // cache key -> (saved at, reply)

    fun init(ctx: Context) {
        // Set only once a load works, so a later call loads again after a failed one.
        if (ready) return
        store = AgentStore(File(ctx.applicationContext.filesDir, "agents.json"))
        // A failed load is logged, and save() leaves the file alone until a load works.
        try { store.load(); ready = true } catch (e: Exception) { Log.e("MoneyTrail", "agents load failed", e) }
    }

    fun save() { if (ready) try { store.save() } catch (e: Exception) { Log.e("MoneyTrail", "agents save failed", e) } }

    /** Plain text of a message: HTML tags stripped and whitespace collapsed. */
    private fun plain(m: Msg): String =
        (m.html ?: m.text).replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()

    /** Ask an agent. Blocking; call from a background thread. Returns an assistant
     *  [Msg] ready to append to the chat.
     *  Routes to Claude Code on the computer or to OpenAI from the phone, depending on the brain setting. */
    fun ask(conv: Conv, question: String, onStep: (String, String) -> Unit = { _, _ -> }): Msg {
        // Up to six prior turns for conversational memory; the newest message is this question.
        val hist: List<Pair<Boolean, String>> =
            conv.msgs.dropLast(1).takeLast(6).map { it.fromUser to plain(it).take(300) }
        // A fresh masker per call, so its hidden list holds only what this question masked.
        val masker = Privacy.masker()
        // Brain 1 routes to the computer. These replies are never cached.
        if (store.brain == 1) {
            if (!Maya.configured()) return Msg(false, text =
                "Claude Code on the computer is not set up. Add its address and token in Setup, " +
                    "or switch Maya to this phone in the Agents screen.")
            val (m, err) = Maya.ask(question, hist, masker)
            if (m != null) {
                store.logSent(SentEntry(System.currentTimeMillis(), "maya", masker.mask(question),
                    masker.hidden, masker.level.label), "Sent to Claude Code on your computer:\n${masker.mask(question)}")
                return m.copy(masked = masker.hidden)
            }
            return Msg(false, text = err ?: "No answer")
        }
        val key = Store.settings.openAiKey
        if (key.isBlank()) return Msg(false, text = "Add your OpenAI key in the Agents screen first.")
        // The key holds the trimmed lowercased question, the recent turns, the transaction count,
        // today's date, tone, model and mask level. Another chat, a new transaction, a new day or a
        // changed setting each miss the cache, while "Hi " and "hi" share an entry.
        val ck = "${question.trim().lowercase()}|${hist.hashCode()}|${Store.txns.size}|${java.time.LocalDate.now()}|" +
            "${store.tone}|${store.model}|${store.maskLevel}"
        // Replies saved less than 15 minutes ago (900,000 ms) are reused without a model call. The
        // copy takes the current time so it sorts as a new message.
        cache[ck]?.let { (t, m) -> if (System.currentTimeMillis() - t < 15 * 60_000L) return m.copy(time = System.currentTimeMillis()) }
        return try {
            var lastSent = ""
            // Keeps the readable form of the last request as actually sent, for the sent log.
            val llm = MaskingLlm(OpenAiLlm(key), masker) { lastSent = MaskingLlm.readable(it) }
            val agent = AgentRunner(llm, store, AgentTools(Maya.snapshot(), store), onStep)
            val r = agent.run("maya", question, hist)
            store.logSent(SentEntry(System.currentTimeMillis(), "maya", masker.mask(question),
                masker.hidden, masker.level.label), lastSent)
            // Render as HTML only if the reply looks like HTML; otherwise keep the plain text.
            val html = if (ChatHtml.looksLikeHtml(r.text)) ChatHtml.clean(r.text) else null
            Msg(false,
                text = r.text.ifBlank { "I have no answer for that." },
                html = html,
                actions = r.proposals,
                checked = r.checked.joinToString(" · "),
                // No follow-ups when the run was stopped early.
                followUps = if (r.stoppedBy == null) FollowUps.forQuestion(question, r.checked) else emptyList(),
                masked = masker.hidden).also {
                // Don't cache stopped runs or empty replies, so a retry asks the model again.
                if (r.stoppedBy == null && r.text.isNotBlank()) cache[ck] = System.currentTimeMillis() to it
            }
        } catch (e: LlmException) {
            Msg(false, text = e.message ?: "The model call failed.")
        } catch (e: Exception) {
            Log.w("MoneyTrail", "agent run failed", e)
            Msg(false, text = "Something went wrong: ${e.message ?: e.javaClass.simpleName}")
        } finally { save() }
    }

    // ---- apply / undo -----------------------------------------------------------

    /** Apply one suggestion and record an undo entry for it. */
    fun apply(o: JSONObject): String {
        // Kind, label and id are copied first so the undo entry can be matched and shown.
        val undo = JSONObject().put("kind", o.optString("kind")).put("label", o.optString("label")).put("id", o.optString("id"))
        val msg = when (o.optString("kind")) {
            "tag" -> {
                // remember what was there so undo restores it exactly
                val t = Store.txns.firstOrNull { it.id == o.getString("id") }
                val mk = t?.merchant?.let { app.velletra.engine.merchantKey(it) } ?: ""
                // Records the prior tag (JSON null if none), the status (UNTAGGED when the
                // transaction is not found), who tagged it, and whether the merchant already had a
                // remembered tag, and which.
                undo.put("id", o.getString("id"))
                    .put("tag", t?.tag ?: JSONObject.NULL)
                    .put("status", t?.status?.name ?: "UNTAGGED")
                    .put("tagBy", t?.tagBy ?: "")
                    .put("had", Store.merchantTags.containsKey(mk)).put("mt", Store.merchantTags[mk])
                Maya.apply(o)
            }
            "daily_cap" -> { undo.put("prev", Store.settings.dailyCap); Maya.apply(o) }
            "monthly_limit" -> { undo.put("prev", Store.settings.monthLimit); Maya.apply(o) }
            // Answering a review question can be undone too.
            "review" -> { undo.put("key", o.getString("key")); Maya.apply(o) }
            "goal" -> { val id = "g${System.currentTimeMillis()}"; store.goals.add(app.velletra.engine.Goal(id, o.getString("name"), o.getDouble("target"), o.getLong("deadline"), o.optDouble("saved", 0.0))); undo.put("goalId", id); "Goal added" }
            else -> return "Unknown suggestion"
        }
        // Undo is a stack, and undoLast pops the newest entry. Unknown kinds returned earlier, so
        // they add no entry.
        store.undo.add(undo); save()
        return msg
    }

    fun canUndo() = store.undo.isNotEmpty()
    fun undoLabel(): String = store.undo.lastOrNull()?.optString("label") ?: ""

    fun undoLast(): String {
        // Last in, first out; an empty stack gives a message, not an error.
        val u = store.undo.removeLastOrNull() ?: return "Nothing to undo"
        when (u.optString("kind")) {
            "tag" -> {
                // A merchant tag that applying remembered is forgotten again, or the one it replaced
                // comes back, so the next rebuild keeps the undo.
                Store.txns.firstOrNull { it.id == u.getString("id") }?.let { val k = app.velletra.engine.merchantKey(it.merchant)
                    if (!u.optBoolean("had")) Store.merchantTags.remove(k) else if (u.has("mt")) Store.merchantTags[k] = u.getString("mt") }
                Store.restoreTxn(u.getString("id"),
                if (u.isNull("tag")) null else u.getString("tag"),
                Status.valueOf(u.getString("status")), u.optString("tagBy")) }
            "daily_cap" -> Store.saveSettings(Store.settings.copy(dailyCap = u.getDouble("prev")))
            "monthly_limit" -> Store.saveSettings(Store.settings.copy(monthLimit = u.getDouble("prev")))
            "review" -> Store.unanswerReview(u.getString("key"))
            "goal" -> store.goals.removeAll { it.id == u.getString("goalId") }
        }
        // The suggestion shows as not applied again.
        store.applied.remove(u.optString("id"))
        save()
        return "Undid: ${u.optString("label")}"
    }

    /** Apply every listed suggestion not already applied. Returns how many were applied. */
    fun applyAll(list: List<JSONObject>): Int {
        var n = 0
        list.forEach {
            val key = it.optString("id")
            // Keyed by "id". A suggestion without one gets the key "", so only the first such
            // suggestion is applied.
            if (store.applied[key] == null) { store.applied[key] = apply(it); n++ }
        }
        save(); return n
    }

    // ---- bills ------------------------------------------------------------------

    /** A message arrived. Keep it only if it reads like a card bill. */
    fun billFrom(sender: String, body: String) {
        if (!ready) return
        // Returns null for messages that are not bills, and those are dropped.
        val raw = DueParser.parse(sender, body) ?: return
        // Match a short card tail to the full last four of a known card,
        // so a new bill replaces the old one instead of sitting beside it as a duplicate.
        val c4 = raw.card4?.let { d ->
            if (d.length < 4) Store.cards.firstOrNull { it.last4.endsWith(d) }?.last4 ?: raw.card4 else raw.card4
        }
        val b = raw.copy(card4 = c4, id = raw.id.replaceFirst("_${raw.card4}_", "_${c4}_"))
        // Bills already held with the same id are ignored.
        if (store.bills.any { it.id == b.id }) return
        store.bills.add(b)
        // keep a short window: drop anything long overdue
        val cut = java.time.LocalDate.now().toEpochDay() - 45
        store.bills.removeAll { it.dueDay < cut }
        save()
    }

    fun upcomingBills(days: Int = 5): List<Bill> = DueParser.upcoming(store.bills, java.time.LocalDate.now(), days)

    fun billLine(b: Bill): String {
        val due = java.time.LocalDate.ofEpochDay(b.dueDay)
        // A missing card or total leaves a doubled space, which the replace narrows.
        return ("${b.bank}${b.card4?.let { " ··$it" } ?: ""} ${b.what ?: "bill"} " +
            "${b.total?.let { app.velletra.engine.rupees(it) } ?: ""} " +
            "due ${due.dayOfMonth} ${due.month.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH)}")
            .replace("  ", " ")
    }

    // ---- view adapters: real state in, no arithmetic here -------------------------

    fun rows(swipe: Boolean = false): List<InRow> = Store.txns.filter { it.status != Status.IGNORED }.map {
        // In the normal view, a credit that counts as spend is grouped as "Card bills". The swipe
        // view uses the raw debit and credit kind instead.
        InRow(it.id, it.time, it.amount, it.merchant,
            if (!swipe && it.kind != Kind.DEBIT && Store.countsAsSpend(it)) "Card bills" else it.tag,
            it.cls, it.acct.ifBlank { if (it.cash) "Cash" else it.bankLabel },
            if (swipe) it.kind == Kind.DEBIT else Store.countsAsSpend(it),
            if (swipe) it.kind == Kind.CREDIT && it.tag == "Refund" else Store.countsAsRefund(it),
            it.dirOut)
    }

    /** This month plus the two before, live, with the user's actual start date. */
    fun periods(): List<Period> = (0..2).map { i ->
        val (f, t) = Store.periodRange(i)
        val m = Store.periodStartDate(i).month
        Period(m.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH), f, t)
    }

    /** The morning brief, assembled from the ledger. No LLM. */
    fun briefLines(): List<String> {
        val zone = java.time.ZoneId.systemDefault()
        // Yesterday runs from local midnight to midnight, half-open, in the device zone.
        val y0 = java.time.LocalDate.now().minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val y1 = java.time.LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli()
        val yday = Store.txns.filter { it.time in y0 until y1 && it.kind == Kind.DEBIT && it.status != Status.IGNORED }
        val nowRows = rows()
        val (pFrom, pTo) = Store.periodRange(0)
        // Day count is 1-based: the first day of the period gives 1.
        val elapsed = ((System.currentTimeMillis() - pFrom) / 86_400_000L).toInt() + 1
        val total = ((pTo - pFrom) / 86_400_000L).toInt()
        // Cards with no cap are skipped so the used/cap ratio never divides by zero. The card with
        // the highest ratio is reported.
        val topCard = Store.cards.filter { it.cap > 0 }
            .maxByOrNull { Store.cardUsed(it) / it.cap }?.let { it.name to Store.cardUsed(it) / it.cap }
        // If a subscription is about to go out, tell them before it does, not after.
        val renewingSoon = Insights.subscriptions(nowRows).filter {
            // Only renewals due within the next three days (259,200,000 ms) count; overdue ones
            // have a negative gap.
            val d = it.nextDue - System.currentTimeMillis(); d in 0..(3 * 86_400_000L)
        }.map { "${it.merchant} ${app.velletra.engine.rupees(it.amount)} may renew soon." }
        // Only the first goal not yet reached gets a line.
        val goalLine = store.goals.firstOrNull { it.saved < it.target }?.let {
            "Goal ${it.name}: ${app.velletra.engine.rupees(app.velletra.engine.Goals.weekly(it, java.time.LocalDate.now()))} a week to stay on track."
        }
        return Brief.lines(BriefInput(
            Store.dailyAllowance(), yday.sumOf { it.amount }, yday.size,
            Store.net(), Store.settings.monthLimit, Store.daysLeft(), topCard, Store.reviewCount(),
            upcomingBills(3).map { billLine(it) }, renewingSoon, goalLine,
            Insights.pace(Store.net(), elapsed, total, Store.settings.monthLimit)))
    }

    /** Rule-based nudges for a new payment, plus at most one pace warning a day. */
    fun nudgesFor(t: Txn): List<String> {
        if (!store.nudgesOn || t.kind != Kind.DEBIT) return emptyList()
        // The new payment is treated as spend, not refund, and outgoing.
        val row = InRow(t.id, t.time, t.amount, t.merchant, t.tag, t.cls, t.acct, true, false, true)
        val card = Store.cards.firstOrNull { it.id == t.cardId }
        // Earlier payments only, including any in the same millisecond, but never this one.
        val recent = rows(swipe = true).filter { it.time < t.time + 1 && it.id != t.id }
        val out = mutableListOf<String>()
        out += Nudges.forPayment(row, recent, Store.todaySpent(), Store.dailyAllowance(),
            card?.takeIf { it.cap > 0 }?.let { Store.cardUsed(it) / it.cap }, card?.name)
        // at most one pace nudge per day
        val (f, to) = Store.periodRange(0)
        val elapsed = ((System.currentTimeMillis() - f) / 86_400_000L).toInt() + 1
        val total = ((to - f) / 86_400_000L).toInt()
        val pace = Insights.pace(Store.net(), elapsed, total, Store.settings.monthLimit)
        // The daily limit is enforced by looking for an Arjun note starting "At this pace" within
        // the last 24 hours.
        if (pace != null && store.log.none { it.agent == "arjun" && it.text.startsWith("At this pace") && System.currentTimeMillis() - it.time < 86_400_000L })
            out += pace
        // Every nudge goes into the log, which is what the pace check reads next time.
        out.forEach { store.note("arjun", it) }
        if (out.isNotEmpty()) save()
        return out
    }

    // ---- Arjun's watch ---------------------------------------------------------------

    /** Called per imported debit. When AI watching is on, asks the model for a one-line reaction
     *  on a background thread. */
    fun watch(ctx: Context, t: Txn) {
        init(ctx)
        val key = Store.settings.openAiKey
        // Runs only on the phone brain, with AI watching on, Arjun on, a key set, and a debit.
        if (store.brain != 0 || !store.watchAi || !store.isOn("arjun") || key.isBlank() || t.kind != Kind.DEBIT) return
        // The model call blocks, so it runs off the caller's thread.
        Thread {
            try {
                var lastSent = ""
                val masker = Privacy.masker()
                val llm = MaskingLlm(OpenAiLlm(key), masker) { lastSent = MaskingLlm.readable(it) }
                val agent = AgentRunner(llm, store, AgentTools(Maya.snapshot(), store))
                val q = "New payment: ${inr(t.amount)} at ${t.merchant} " +
                    "(${t.tag ?: "untagged"}) from ${t.acct.ifBlank { t.bankLabel }}. " +
                    "Write ONE short sentence (under 25 words) that helps, or reply exactly: ok"
                val r = agent.run("arjun", q, quick = true)
                store.logSent(SentEntry(System.currentTimeMillis(), "arjun", masker.mask(q),
                    masker.hidden, masker.level.label), lastSent)
                val text = r.text.trim()
                // A reply of "ok" or "ok." in any case means nothing to say, and no note is
                // written.
                if (text.isNotBlank() && !text.equals("ok", true) && !text.equals("ok.", true))
                    store.note("arjun", text)
            } catch (e: Exception) {
                Log.w("MoneyTrail", "arjun watch failed", e)
            }
            // Saves even after a failure.
            save()
        }.start()
    }

    // ---- Zoya: summarise the cached headlines ---------------------------------------

    /** Ask Zoya what in the cached headlines matters to the user, or the user's own question
     *  about them. Masks at the balanced level unless masking is off. */
    fun askZoya(q: String = "What in today's news matters to me?"): String {
        val key = Store.settings.openAiKey
        if (key.isBlank()) return "Add your OpenAI key in Maya's settings first."
        if (Team.news().isEmpty()) return "No headlines yet. Tap Refresh first."
        return try {
            // Any level other than off is replaced by balanced for this call.
            val masker = Privacy.masker(if (Privacy.level() == MaskLevel.OFF) MaskLevel.OFF else MaskLevel.BALANCED)
            var lastSent = ""
            val llm = MaskingLlm(OpenAiLlm(key), masker) { lastSent = MaskingLlm.readable(it) }
            val r = AgentRunner(llm, store, AgentTools(Maya.snapshot(), store)).run("zoya", q)
            // The question is logged masked, as it was sent.
            store.logSent(SentEntry(System.currentTimeMillis(), "zoya", masker.mask(q), masker.hidden, masker.level.label), lastSent)
            // Only the first 200 characters go into the log.
            store.note("zoya", r.text.take(200))
            r.text
        } catch (e: LlmException) {
            e.message ?: "The model call failed."
        } catch (e: Exception) {
            "Something went wrong: ${e.message ?: e.javaClass.simpleName}"
        } finally { save() }
    }

    /**
     * Posts to the main thread and returns without waiting.
     */
    fun onMain(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }
}
