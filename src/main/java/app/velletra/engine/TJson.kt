/*
 * Converts the app's records to and from org.json objects through paired overloads: one takes the
 * record and writes keys, the other takes a JSONObject and reads the same keys back. Nested
 * records reuse the same converters. A group writes its members, expenses and transfers through
 * theirs, and a kid embeds its report. Readers require every key read with get*, so a missing one
 * throws, while opt* keys fall back to defaults so partial JSON still loads. wrap puts an already
 * built body into a message envelope stamped with the current time.
 */
package app.velletra.engine

import org.json.JSONArray
import org.json.JSONObject

/** JSON form of the app's records; [wrap] builds a message {type, from, time, body}. */
internal object TJson {
    /**
     * Maps each element in order with f. A null array, as optJSONArray gives for a missing key,
     * yields an empty list. Every element must be an object, or getJSONObject throws.
     */
    private fun <T> arr(a: JSONArray?, f: (JSONObject) -> T): List<T> =
        if (a == null) emptyList() else (0 until a.length()).map { f(a.getJSONObject(it)) }

    /**
     * Writes label/value pairs as a list of {k, v} objects, which keeps order and duplicate labels
     * that a single keyed object would lose. For example, [("Food", 120.0)] becomes
     * [{"k":"Food","v":120.0}].
     */
    private fun pairs(l: List<Pair<String, Double>>): JSONArray = JSONArray().apply {
        l.forEach { put(JSONObject().put("k", it.first).put("v", it.second)) }
    }

    private fun unpairs(a: JSONArray?): List<Pair<String, Double>> =
        arr(a) { it.getString("k") to it.getDouble("v") }

    fun member(m: Member) = JSONObject().put("id", m.id).put("name", m.name).put("upi", m.upi)

    /**
     * upi is optional on read, and optString gives an empty string when it is absent.
     */
    fun member(o: JSONObject) =
        Member(o.getString("id"), o.getString("name"), o.optString("upi"))

    /**
     * shares is nested as one object whose keys are the map's keys and whose values are the
     * amounts, and expense(o) rebuilds the map from it.
     */
    fun expense(e: Expense) = JSONObject()
        .put("id", e.id).put("time", e.time).put("title", e.title).put("amount", e.amount)
        .put("by", e.paidBy)
        .put("shares", JSONObject().also { s -> e.shares.forEach { (k, v) -> s.put(k, v) } })
        .put("tag", e.tag).put("via", e.via).put("photo", e.photo)

    fun expense(o: JSONObject): Expense {
        // shares is required. A missing tag or via reads back as "Other" or "manual", and a
        // missing photo reads back as empty.
        val sh = o.getJSONObject("shares")
        return Expense(
            id = o.getString("id"), time = o.getLong("time"), title = o.getString("title"),
            amount = o.getDouble("amount"), paidBy = o.getString("by"),
            shares = sh.keys().asSequence().associateWith { sh.getDouble(it) },
            tag = o.optString("tag", "Other"), via = o.optString("via", "manual"),
            photo = o.optString("photo"),
        )
    }

    fun transfer(t: Transfer) = JSONObject().put("id", t.id).put("time", t.time)
        .put("from", t.from).put("to", t.to).put("amount", t.amount).put("kind", t.kind)
        .put("note", t.note)

    fun transfer(o: JSONObject) = Transfer(
        o.getString("id"), o.getLong("time"), o.getString("from"), o.getString("to"),
        o.getDouble("amount"), o.getString("kind"), o.optString("note"),
    )

    /**
     * With full = false, photos are blanked and me and code are not written, so group(o) reads
     * them back as empty strings.
     */
    fun group(g: Group, full: Boolean = true) = JSONObject()
        .put("id", g.id).put("name", g.name).put("trip", g.trip)
        .put("members", JSONArray().also { a -> g.members.forEach { a.put(member(it)) } })
        .put("expenses", JSONArray().also { a ->
            // Photos are left out unless the full group is written.
            g.expenses.forEach { a.put(expense(if (full) it else it.copy(photo = ""))) }
        })
        .put("transfers", JSONArray().also { a -> g.transfers.forEach { a.put(transfer(it)) } })
        .put("created", g.created).put("budget", g.budget).put("closed", g.closed).put("keeper", g.keeper)
        .also { if (full) it.put("me", g.meId).put("code", g.code) } // only in the full form

    /**
     * Only id and name are required. Missing lists become empty, budget becomes 0.0 and the flags
     * become false.
     */
    fun group(o: JSONObject) = Group(
        id = o.getString("id"), name = o.getString("name"), trip = o.optBoolean("trip"),
        members = arr(o.optJSONArray("members"), ::member),
        meId = o.optString("me"),
        expenses = arr(o.optJSONArray("expenses"), ::expense),
        transfers = arr(o.optJSONArray("transfers"), ::transfer),
        created = o.optLong("created"), budget = o.optDouble("budget", 0.0),
        closed = o.optBoolean("closed"), keeper = o.optString("keeper"), code = o.optString("code"),
    )

    fun report(r: KidReport) = JSONObject().put("name", r.name).put("time", r.time)
        .put("start", r.cycleStart).put("pocket", r.pocket).put("spent", r.spent)
        .put("tags", pairs(r.byTag)).put("recent", pairs(r.recent))

    fun report(o: JSONObject) = KidReport(
        name = o.getString("name"), time = o.getLong("time"), cycleStart = o.optLong("start"),
        pocket = o.optDouble("pocket", 0.0), spent = o.optDouble("spent", 0.0),
        byTag = unpairs(o.optJSONArray("tags")), recent = unpairs(o.optJSONArray("recent")),
    )

    /**
     * The report key is written only when a report exists, and kid(o) turns its absence back into
     * null.
     */
    fun kid(k: Kid) = JSONObject().put("id", k.id).put("name", k.name).put("upi", k.upi)
        .put("pocket", k.pocket).put("weekly", k.weekly).put("start", k.startDay)
        .put("paid", JSONArray().also { a ->
            k.paid.forEach { a.put(JSONObject().put("time", it.time).put("amount", it.amount).put("note", it.note)) }
        })
        .also { k.report?.let { r -> it.put("report", report(r)) } }

    /**
     * A missing weekly flag reads as true, and a missing pocket reads as 0.0.
     */
    fun kid(o: JSONObject) = Kid(
        id = o.getString("id"), name = o.getString("name"), upi = o.optString("upi"),
        pocket = o.optDouble("pocket", 0.0), weekly = o.optBoolean("weekly", true),
        startDay = o.optLong("start"),
        paid = arr(o.optJSONArray("paid")) { p ->
            PocketPay(p.getLong("time"), p.getDouble("amount"), p.optString("note"))
        },
        report = o.optJSONObject("report")?.let(::report),
    )

    fun plan(p: PocketPlan) = JSONObject().put("parent", p.parent).put("upi", p.parentUpi)
        .put("kid", p.kidName).put("pocket", p.pocket).put("weekly", p.weekly)
        .put("start", p.startDay).put("time", p.time)

    fun plan(o: JSONObject) = PocketPlan(
        parent = o.getString("parent"), parentUpi = o.optString("upi"), kidName = o.optString("kid"),
        pocket = o.optDouble("pocket", 0.0), weekly = o.optBoolean("weekly", true),
        startDay = o.optLong("start"), time = o.optLong("time"),
    )

    /**
     * Returns the serialized string. The envelope time is the moment of wrapping, separate from
     * any times inside body.
     */
    fun wrap(type: String, from: String, body: JSONObject): String =
        JSONObject().put("type", type).put("from", from).put("time", System.currentTimeMillis())
            .put("body", body).toString()
}
