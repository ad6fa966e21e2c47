/*
 * Keeps the agent system's settings, quotas, cost figures, notes, logs and conversations in
 * memory, and writes and reads them as one JSON object in a single file. save writes toJson to the
 * file; load reads the file, if present, through loadText, which replaces every collection's
 * contents. Per-agent call counts only count for the date in usageDay, and each quota read first
 * clears them when the local date has changed. Model spend is recorded per local date in USD and
 * reported in INR at a fixed rate. Conversations are kept with the most recent first, and add
 * moves a conversation back to the front.
 */
package app.velletra.agents

import app.velletra.engine.Bill
import app.velletra.engine.Goal
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persistent state for the agent system: model, enable flags, memories, conversations, changes. */
class AgentStore(private val file: File) {
    // Which model is called.
    var model = "gpt-5-mini"
    // Per-agent on/off toggle; agents missing from the map count as on.
    val enabled = mutableMapOf<String, Boolean>()
    // Per-agent daily AI-call cap, and live usage counters (resets daily).
    val limits = mutableMapOf<String, Int>()
    /**
     * Counts per agent id, valid only for the date in usageDay; rollDay empties the map when the
     * date changes.
     */
    val usage = mutableMapOf<String, Int>()
    /**
     * Holds a LocalDate string such as 2024-05-01, so the first rollDay after a load with no saved
     * date clears usage.
     */
    var usageDay = ""
    // Applied suggestions.
    val applied = mutableMapOf<String, String>()        // suggestion id -> what applying did
    // Per-agent durable notes.
    val memory = mutableMapOf<String, String>()         // agentId -> bullets
    // Recent agent actions.
    val log = mutableListOf<LogEntry>()
    // Assistant tone/personality.
    var tone = 0
    // Voice answers?
    var voiceReply = false
    var lockOn = false

    // Daily brief at a user-chosen hour.
    var briefOn = false
    var briefHour = 9
    // Nudges on/off.
    var nudgesOn = true

    // Pinned chat answers.
    val pins = mutableListOf<Pin>()

    // Savings goals & bill reminders.
    val goals = mutableListOf<Goal>()
    /**
     * Nullable Bill fields are written as JSON null and read back through isNull checks.
     */
    val bills = mutableListOf<Bill>()
    // Undo entries, stored as JSON.
    val undo = mutableListOf<JSONObject>()
    // Estimated model spend, USD per day (YYYY-MM-DD).
    val costDay = mutableMapOf<String, Double>()

    // Last sent text, truncated to 8000 chars.
    var lastSent = ""
    // News watchlist, muted entries and cached news.
    val newsCos = mutableListOf<String>()
    /**
     * A set, so muting an entry twice keeps one copy; it is saved as a JSON array.
     */
    val newsOff = mutableSetOf<String>()
    /**
     * Raw JSON array text, saved as a string; newsTime 0 means nothing has been fetched.
     */
    var newsCache = "[]"
    var newsTime = 0L
    // Masking level for outgoing data.
    var maskLevel = 1
    // Log of sent payloads, newest first.
    val sent = mutableListOf<SentEntry>()

    /**
     * Puts the entry at the front, so the list stays newest first. It then drops entries older
     * than 30 days (2,592,000,000 ms) and trims the tail to 200 entries.
     */
    fun logSent(e: SentEntry, text: String) {
        sent.add(0, e); lastSent = text.take(8000)
        // auto-purge entries older than 30 days
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        sent.removeAll { it.time < cutoff }
        while (sent.size > 200) sent.removeAt(sent.size - 1)
    }

    // Off by default.
    var watchAi = false

    /**
     * Prices are USD per million tokens, chosen by substring. "nano" is tested first, so a name
     * holding both words gets nano rates. Example: a mini model with 1000 input and 500 output
     * tokens adds (250 + 1000) / 1,000,000 = 0.00125.
     */
    fun addCost(model: String, inTok: Int, outTok: Int) {
        val (pi, po) = when {
            model.contains("nano") -> 0.05 to 0.40
            model.contains("mini") -> 0.25 to 2.00
            else -> 1.25 to 10.0
        }
        val k = java.time.LocalDate.now().toString()
        costDay[k] = (costDay[k] ?: 0.0) + (inTok * pi + outTok * po) / 1_000_000.0
        // keep at most 62 days, dropping the oldest
        while (costDay.size > 62) costDay.remove(costDay.keys.minOrNull())
    }
    private val usdToInr = 88.0
    /**
     * Example: 0.00125 USD recorded today gives 0.11 INR.
     */
    fun costToday() = (costDay[java.time.LocalDate.now().toString()] ?: 0.0) * usdToInr
    fun costMonth(): Double {
        // The first seven characters are yyyy-MM, which matches every day key of the current
        // month; the 62-day cap keeps all of them.
        val ym = java.time.LocalDate.now().toString().take(7)
        return costDay.filterKeys { it.startsWith(ym) }.values.sum() * usdToInr
    }

    // ── helpers ──
    fun isOn(id: String) = enabled[id] ?: true
    /**
     * Falls back from the stored limit to the Roster entry's dailyCalls, then to 20.
     */
    fun limit(id: String) = limits[id] ?: Roster.byId(id)?.dailyCalls ?: 20
    private fun rollDay() {
        val t = java.time.LocalDate.now().toString()
        if (usageDay != t) { usageDay = t; usage.clear() }
    }
    fun used(id: String): Int { rollDay(); return usage[id] ?: 0 }
    fun callsLeft(id: String): Int = limit(id) - used(id)
    /**
     * Returns false and counts nothing once the quota is used up. The <= 0 test also covers a
     * limit lowered below today's usage. Example: limit 20 and used 19 gives 1 call left; this
     * call records 20, and the next call is refused.
     */
    fun useCall(id: String): Boolean {
        rollDay()
        if (callsLeft(id) <= 0) return false
        usage[id] = used(id) + 1
        return true
    }

    /**
     * Newest first; text is cut to 300 characters and the log to 300 entries.
     */
    fun note(agent: String, text: String) {
        log.add(0, LogEntry(System.currentTimeMillis(), agent, text.take(300)))
        while (log.size > 300) log.removeAt(log.size - 1)
    }

    /** Append to an agent's persistent memory, keeping it bounded. */
    fun remember(agent: String, note: String) {
        // Blank lines are dropped and the new note is cut to 240 characters before the last 30 are
        // kept. A note with line breaks counts once here but becomes several lines on the next
        // call.
        val cur = memory[agent].orEmpty().lines().filter { it.isNotBlank() }
        val merged = (cur + note.trim().take(240)).takeLast(30)   // keep last 30 notes
        memory[agent] = merged.joinToString("\n")
    }

    // ── conversations ──
    var current: String? = null
    val convs = mutableListOf<Conv>()

    /**
     * The id joins the millisecond time with six UUID characters. The new conversation goes to the
     * front and becomes current.
     */
    fun newConv(): Conv = Conv("c${System.currentTimeMillis()}-${java.util.UUID.randomUUID().toString().take(6)}", "New chat", System.currentTimeMillis())
        .also { convs.add(0, it); current = it.id }
    fun conv(id: String?) = convs.firstOrNull { it.id == id }
    fun add(c: Conv, m: Msg) {
        c.msgs.add(m); c.updated = m.time
        // Only the first user message names a conversation, while its title is still "New chat".
        if (c.title == "New chat" && m.fromUser) c.title = m.text.take(40)
        convs.remove(c); convs.add(0, c) // most-recent first
    }
    /**
     * If the current conversation is deleted, the most recent remaining one, or null, becomes
     * current.
     */
    fun delete(id: String) { convs.removeAll { it.id == id }; if (current == id) current = convs.firstOrNull()?.id }

    /** Which model service the agents can use: "openai" once a key is set, else "none". */
    val provider get() = if (app.velletra.Store.settings.openAiKey.isNotBlank()) "openai" else "none"

    // ── persistence ──
    fun save() = file.writeText(toJson())
    /**
     * A missing file leaves the defaults in place; text that does not parse throws from
     * JSONObject.
     */
    fun load() { if (file.exists()) loadText(file.readText()) }

    /**
     * Key names must match those read in loadText. Only the last 20 undo entries and the first 60
     * conversations (the most recent) are written.
     */
    fun toJson(): String = JSONObject().apply {
        put("tone", tone); put("voiceReply", voiceReply); put("briefOn", briefOn); put("briefHour", briefHour)
        put("nudgesOn", nudgesOn); put("lockOn", lockOn)
        put("costDay", JSONObject(costDay))
        put("pins", JSONArray().also { a -> pins.forEach { p -> a.put(JSONObject().put("id", p.id).put("q", p.question).put("h", p.html).put("t", p.time)) } })
        put("goals", JSONArray().also { a -> goals.forEach { g -> a.put(JSONObject().put("id", g.id).put("n", g.name).put("t", g.target).put("d", g.deadlineDay).put("s", g.saved)) } })
        put("bills", JSONArray().also { a -> bills.forEach { b -> a.put(JSONObject().put("id", b.id).put("c", b.card4 ?: JSONObject.NULL).put("b", b.bank).put("t", b.total ?: JSONObject.NULL).put("m", b.minDue ?: JSONObject.NULL).put("d", b.dueDay).put("w", b.what ?: JSONObject.NULL)) } })
        put("undo", JSONArray(undo.takeLast(20)))
        put("maskLevel", maskLevel); put("lastSent", lastSent); put("watchAi", watchAi)
        // newsV 2 tells loadText that newsCos may be read.
        put("newsCos", JSONArray(newsCos)); put("newsV", 2); put("newsOff", JSONArray(newsOff.toList())); put("newsCache", newsCache); put("newsTime", newsTime)
        put("sent", JSONArray().also { a -> sent.forEach { s -> a.put(JSONObject().put("t", s.time).put("a", s.agent).put("q", s.question).put("n", s.hidden).put("l", s.level)) } })
        put("model", model); put("brain", brain); put("current", current ?: JSONObject.NULL); put("usageDay", usageDay)
        put("memory", JSONObject(memory))
        put("enabled", JSONObject(enabled))
        put("limits", JSONObject(limits))
        put("usage", JSONObject(usage))
        put("applied", JSONObject(applied))
        put("log", JSONArray().also { a -> log.forEach { a.put(JSONObject().put("t", it.time).put("a", it.agent).put("x", it.text)) } })
        put("convs", JSONArray().also { all ->
            convs.take(60).forEach { c ->
                all.put(JSONObject().put("id", c.id).put("title", c.title).put("updated", c.updated)
                    .put("msgs", JSONArray().also { arr ->
                        c.msgs.forEach { m ->
                            arr.put(JSONObject().put("u", m.fromUser).put("x", m.text).put("h", m.html ?: JSONObject.NULL).put("g", m.agent).put("t", m.time).put("a", JSONArray(m.actions)).put("k", m.checked).put("f", JSONArray(m.followUps)).put("mk", m.masked))
                        }
                    }))
            }
        })
    }.toString()

    /**
     * Folds retired agent ids into their replacements. Memory lines are merged, deduplicated and
     * capped at 30, the old ids' enabled, limits and usage entries are dropped, and log entries
     * are relabelled. Example: analyst and tagger notes both end up under kabir.
     */
    private fun migrate() {
        val map = mapOf("analyst" to "kabir", "tagger" to "kabir", "coach" to "arjun", "watcher" to "arjun")
        for ((old, new) in map) {
            val oldMem = memory.remove(old)
            if (oldMem != null) memory[new] = ((memory[new] ?: "").lines() + oldMem.lines()).filter { it.isNotBlank() }.distinct().takeLast(30).joinToString("\n")
            enabled.remove(old); limits.remove(old); usage.remove(old)
        }
        // The log is rebuilt only when some entry still carries an old id.
        if (log.any { map.containsKey(it.agent) }) {
            val updated = log.map { if (map.containsKey(it.agent)) it.copy(agent = map.getValue(it.agent)) else it }
            log.clear(); log.addAll(updated)
        }
    }

    /**
     * Each collection is cleared before it is filled, so a load replaces state rather than
     * merging. Missing optional keys take their defaults, while required fields read with getX
     * throw JSONException when absent or of the wrong type.
     */
    fun loadText(text: String) {
        val o = JSONObject(text)
        model = o.optString("model", model)
        brain = o.optInt("brain", 0)
        // isNull is also true for a missing key, so current becomes null.
        current = if (o.isNull("current")) null else o.optString("current")
        usageDay = o.optString("usageDay", "")
        fun strMap(k: String, into: MutableMap<String, String>) { into.clear(); o.optJSONObject(k)?.let { jo -> jo.keys().forEach { into[it] = jo.getString(it) } } }
        strMap("memory", memory); strMap("applied", applied)
        enabled.clear(); log.clear()
        o.optJSONObject("enabled")?.let { jo -> jo.keys().forEach { enabled[it] = jo.getBoolean(it) } }
        limits.clear(); o.optJSONObject("limits")?.let { jo -> jo.keys().forEach { limits[it] = jo.getInt(it) } }
        usage.clear(); o.optJSONObject("usage")?.let { jo -> jo.keys().forEach { usage[it] = jo.getInt(it) } }
        o.optJSONArray("log")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { log.add(LogEntry(it.getLong("t"), it.getString("a"), it.getString("x"))) } }
        tone = o.optInt("tone", 0); voiceReply = o.optBoolean("voiceReply", false)
        briefOn = o.optBoolean("briefOn", false); briefHour = o.optInt("briefHour", 9); nudgesOn = o.optBoolean("nudgesOn", true)
        lockOn = o.optBoolean("lockOn", false)
        costDay.clear(); o.optJSONObject("costDay")?.let { jo -> jo.keys().forEach { costDay[it] = jo.getDouble(it) } }
        pins.clear(); o.optJSONArray("pins")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { pins.add(Pin(it.getString("id"), it.getString("q"), it.getString("h"), it.getLong("t"))) } }
        goals.clear(); o.optJSONArray("goals")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { goals.add(Goal(it.getString("id"), it.getString("n"), it.getDouble("t"), it.getLong("d"), it.getDouble("s"))) } }
        bills.clear(); o.optJSONArray("bills")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { bills.add(Bill(it.getString("id"), if (it.isNull("c")) null else it.getString("c"), it.getString("b"), if (it.isNull("t")) null else it.getDouble("t"), if (it.isNull("m")) null else it.getDouble("m"), it.getLong("d"), if (it.isNull("w")) null else it.getString("w"))) } }
        undo.clear(); o.optJSONArray("undo")?.let { a -> for (i in 0 until a.length()) undo.add(a.getJSONObject(i)) }
        maskLevel = o.optInt("maskLevel", 1); lastSent = o.optString("lastSent", "")
        newsCache = o.optString("newsCache", "[]"); newsTime = o.optLong("newsTime", 0)
        // Must run before migrate, which removes "watcher" from enabled.
        watchAi = o.optBoolean("watchAi", enabled["watcher"] == true)  // carry old opt-in
        newsCos.clear()
        // only load watchlist if versioned (v2+)
        if (o.optInt("newsV", 1) >= 2) o.optJSONArray("newsCos")?.let { a -> for (i in 0 until a.length()) newsCos.add(a.getString(i)) }
        newsOff.clear(); o.optJSONArray("newsOff")?.let { a -> for (i in 0 until a.length()) newsOff.add(a.getString(i)) }
        sent.clear(); o.optJSONArray("sent")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { sent.add(SentEntry(it.getLong("t"), it.optString("a"), it.optString("q"), it.optInt("n"), it.optString("l"))) } }
        // Runs after memory, enabled, limits, usage and log are filled, since it rewrites them;
        // conversations are loaded afterwards and are not touched.
        migrate()
        convs.clear()
        o.optJSONArray("convs")?.let { all ->
            for (i in 0 until all.length()) {
                val c = all.getJSONObject(i)
                val conv = Conv(c.getString("id"), c.getString("title"), c.getLong("updated"))
                val ma = c.getJSONArray("msgs")
                for (k in 0 until ma.length()) {
                    val m = ma.getJSONObject(k)
                    val acts = m.optJSONArray("a") ?: JSONArray()
                    val actList = (0 until acts.length()).map { acts.getJSONObject(it) }
                    // Missing message fields take defaults: agent "maya", time 0, checked "", no
                    // follow-ups, masked -1.
                    conv.msgs.add(Msg(m.getBoolean("u"), m.getString("x"), if (m.isNull("h")) null else m.getString("h"), actList, m.optString("g", "maya"), m.optLong("t"), m.optString("k", ""), run { val fa = m.optJSONArray("f"); if (fa != null) (0 until fa.length()).map { fa.getString(it) } else emptyList() }, m.optInt("mk", -1)))
                }
                convs.add(conv)
            }
        }
    }

    /**
     * Saved under "brain" and restored with a default of 0.
     */
    var brain = 0
}
