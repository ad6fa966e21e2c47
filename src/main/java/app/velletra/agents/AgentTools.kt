/*
 * Turns a JSON snapshot of the owner's money data into the tool results an AI agent sees, and
 * publishes the tool catalogue the model may call. Every call enters through `call`, which picks a
 * branch by tool name and returns a JSON string, with any thrown exception turned into an
 * `{"error": ...}` object. Read tools slice the snapshot's `txns` by the time ranges in `periods`
 * and total, group or search them, with rupee amounts rounded by `r`. Suggestion tools only append
 * an entry to `proposals`, which stays in this object for the owner to apply later. `bills`,
 * `goals` and `save_memory` go through the shared `AgentStore` instead of the snapshot.
 */
package app.velletra.agents

import app.velletra.engine.Goals
import app.velletra.engine.InRow
import app.velletra.engine.Insights
import app.velletra.engine.Period
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TreeMap

/**
 * The tools the AI agents may call. Most read the snapshot of the owner's app;
 * the suggestion tools only queue a proposal that the owner has to tap to apply.
 * Amounts are rounded to whole rupees.
 */
class AgentTools(
    private val snap: JSONObject,
    private val store: AgentStore,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** Proposals queued by the suggestion tools. */
    val proposals = mutableListOf<JSONObject>()

    // ---- snapshot access ----

    private fun r(v: Double): Long = Math.round(v + 1e-9)

    /**
     * Index 0 is the newest salary month. An out-of-range index throws here, and `call` turns that
     * into an error reply that tells the model which indexes it may use.
     */
    private fun period(i: Int): JSONObject {
        val ps = snap.getJSONArray("periods")
        require(i in 0 until ps.length()) { "period must be 0 to ${ps.length() - 1} (0 is the current salary month)" }
        return ps.getJSONObject(i)
    }

    /**
     * Keeps raw transactions whose time lies in the half-open range from start to end. A payment
     * stamped exactly at `end` belongs to the next period, not this one.
     */
    private fun rows(i: Int): List<JSONObject> {
        val p = period(i); val s = p.getLong("start"); val e = p.getLong("end")
        val t = snap.getJSONArray("txns"); return (0 until t.length()).map { t.getJSONObject(it) }
            .filter { it.getLong("time") in s until e }
    }

    /**
     * Converts every transaction into the `InRow` shape that `Insights` expects, across all
     * periods. With `swipe` set, the spend and refund flags come from `buy` and `buyRefund` when
     * present, and fall back to `spend` and `refund` otherwise. A bare `rows()` call resolves to
     * this overload with `swipe` false.
     */
    private fun rows(swipe: Boolean = false): List<InRow> {
        val tx = snap.getJSONArray("txns")
        return (0 until tx.length()).map { tx.getJSONObject(it) }.map {
            InRow(it.getString("id"), it.getLong("time"), it.getDouble("amount"),
                it.getString("merchant"), if (it.isNull("tag")) null else it.getString("tag"),
                it.optString("cls"), it.optString("acct"),
                if (swipe) it.optBoolean("buy", it.getBoolean("spend")) else it.getBoolean("spend"),
                if (swipe) it.optBoolean("buyRefund", it.getBoolean("refund")) else it.getBoolean("refund"),
                it.getBoolean("out"))
        }
    }

    /**
     * Gives `Insights.budgets` the period ranges in snapshot order.
     */
    private fun periods(): List<Period> {
        val a = snap.getJSONArray("periods")
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            Period(it.getString("label"), it.getLong("start"), it.getLong("end"))
        }
    }

    /**
     * Turns epoch milliseconds into a calendar date in `zone`, so a payment late at night falls on
     * the owner's local day.
     */
    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * A null tag reports as "Untagged", which is also the text `search` and `whatIf` compare
     * against.
     */
    private fun tag(t: JSONObject): String = if (t.isNull("tag")) "Untagged" else t.getString("tag")

    /** Dispatch one tool call; always returns a JSON string (errors included). */
    fun call(name: String, a: JSONObject, agent: String): String = try {
        // Optional arguments fall back to defaults: period 0, n 10, limit 30, min_amount 0.
        // Missing required ones, such as `tag` for what_if_cut, throw a JSONException that the
        // catch below reports as an error.
        when (name) {
            "overview" -> overview()
            "spending_by_category" -> byCategory(a.optInt("period", 0)).toString()
            "top_shops" -> topShops(a.optInt("period", 0), a.optInt("n", 10)).toString()
            "spending_by_day" -> byDay(a.optInt("period", 0)).toString()
            "search_transactions" -> search(a.optString("query"), a.optString("tag"),
                a.optDouble("min_amount", 0.0),
                if (a.has("period")) a.getInt("period") else null, a.optInt("limit", 30)).toString()
            "accounts" -> snap.getJSONArray("accounts").toString()
            "own_money_moves" -> moves(a.optInt("period", 0)).toString()
            "forecast_month_end" -> forecast().toString()
            "what_if_cut" -> whatIf(a.getString("tag"), a.getDouble("percent"),
                a.optInt("period", 0)).toString()
            "review_items" -> snap.optJSONArray("review")?.toString() ?: "[]"
            "propose_tag" -> proposeTag(a.getString("txn_id"), a.getString("tag"), a.optString("why"))
            "propose_daily_cap" -> {
                // The amount is checked before anything is queued. An amount of 0 is allowed and
                // gets a label asking for the automatic cap.
                val amt = a.getDouble("amount")
                require(amt in 0.0..1_000_000.0) { "amount out of range" }
                queue("daily_cap", a.getDouble("amount"), if (a.getDouble("amount") == 0.0) "Use the automatic daily cap"
                else "Set daily cap to ₹${r(a.getDouble("amount"))}", a.optString("why")) { it.put("amount", a.getDouble("amount")) }
            }
            "propose_monthly_limit" -> {
                // The lower bound is 1, so unlike the daily cap, a limit of zero cannot be
                // proposed.
                val amt = a.getDouble("amount")
                require(amt in 1.0..10_000_000.0) { "amount out of range" }
                queue("monthly_limit", a.getDouble("amount"), "Set monthly limit to ₹${r(a.getDouble("amount"))}", a.optString("why"))
                    { it.put("amount", a.getDouble("amount")) }
            }
            "propose_review_answer" -> proposeReview(a.getString("key"), a.getString("answer"), a.optString("why"))
            "subscriptions" -> arr(Insights.subscriptions(rows(true)).map {
                // Subscription amounts and yearly cost are rounded to whole rupees, and
                // `payments_seen` is the count of matching payments.
                JSONObject().put("shop", it.merchant).put("amount", r(it.amount)).put("payments_seen", it.count)
                    .put("yearly_cost", r(it.yearly))
            }).toString()
            "people" -> arr(Insights.people(rows(true)).take(15).map {
                // Keeps the first 15 entries in the order `Insights.people` returns them.
                JSONObject().put("name", it.name).put("total", r(it.total)).put("payments", it.count)
                    .put("tagged_people", it.tagged)
            }).toString()
            "refund_matches" -> arr(Insights.refundMatches(rows(true)).map {
                // A refund with no matched purchase reports `matched_purchase` as JSON null rather
                // than leaving the key out.
                JSONObject().put("refund", r(it.refund.amount)).put("shop", it.refund.merchant)
                    .put("matched_purchase", it.purchase?.let { p -> r(p.amount) } ?: JSONObject.NULL)
                    .put("full_refund", it.full)
            }).toString()
            "suggest_budgets" -> JSONObject().also { o ->
                Insights.budgets(rows(), periods()).forEach { (k, v) -> o.put(k, r(v)) }
            }.toString()
            "bills" -> arr(store.bills.sortedBy { it.dueDay }.takeLast(8).map {
                // Sorting by due day and then taking the last 8 keeps the 8 latest due dates,
                // listed oldest first. Missing card digits or amounts become JSON null.
                JSONObject().put("bank", it.bank).put("card_last4", it.card4 ?: JSONObject.NULL)
                    .put("total_due", it.total ?: JSONObject.NULL).put("minimum_due", it.minDue ?: JSONObject.NULL)
                    .put("due_date", LocalDate.ofEpochDay(it.dueDay).toString())
            }).toString()
            "goals" -> arr(store.goals.map {
                // `weekly_needed` is worked out against today's date from the system clock, while
                // deadlines are stored as epoch days and printed in ISO form.
                JSONObject().put("name", it.name).put("target", r(it.target)).put("saved", r(it.saved))
                    .put("deadline", LocalDate.ofEpochDay(it.deadlineDay).toString())
                    .put("weekly_needed", r(Goals.weekly(it, LocalDate.now())))
            }).toString()
            "propose_goal" -> {
                // The deadline is parsed before anything is queued, so a date not in YYYY-MM-DD
                // form throws and nothing is added. The stored deadline is an epoch day.
                val dl = LocalDate.parse(a.getString("deadline")).toEpochDay()
                require(a.getDouble("target") > 0) { "target must be above 0" }
                queue("goal", 0.0, "Add goal: ${a.getString("name")} ₹${r(a.getDouble("target"))} by ${a.getString("deadline")}",
                    a.optString("why")) { it.put("name", a.getString("name")).put("target", a.getDouble("target"))
                        .put("deadline", dl).put("saved", a.optDouble("saved", 0.0)) }
            }
            "best_card" -> snap.optJSONArray("best_card")?.toString() ?: "[]"
            "news" -> snap.optJSONArray("news")?.toString() ?: "[]"
            "save_memory" -> { store.remember(agent, a.getString("note")); """{"saved":true}""" }
            else -> """{"error":"unknown tool $name"}"""
        }
    } catch (e: Exception) {
        // Some exceptions carry no message, so the class name is sent instead, and the model still
        // gets a non-empty error.
        JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString()
    }

    // ---- tool implementations ----

    private fun overview(): String {
        // `monthLimit` drives `limit_used_pct` for each period. For example, 12000 spent with 2000
        // refunded against a limit of 40000 gives 100 × 10000 / 40000 = 25. A limit of zero or
        // less reports null.
        val s = snap.getJSONObject("settings")
        val lim = s.getDouble("monthLimit")
        val ps = JSONArray()
        for (i in 0 until snap.getJSONArray("periods").length()) {
            val rs = rows(i)
            val sp = rs.filter { it.getBoolean("spend") }.sumOf { it.getDouble("amount") }
            val rf = rs.filter { it.getBoolean("refund") }.sumOf { it.getDouble("amount") }
            ps.put(JSONObject().put("index", i).put("label", period(i).getString("label"))
                .put("spent", r(sp)).put("refunds", r(rf)).put("net", r(sp - rf))
                .put("payments", rs.count { it.getBoolean("spend") })
                .put("limit_used_pct", if (lim > 0) r(100 * (sp - rf) / lim) else JSONObject.NULL))
        }
        // `cardMode` 1 selects cash basis, and any other value or a missing key selects swipe
        // basis. The text tells the model how the totals were counted.
        val mode = if (s.optInt("cardMode", 0) == 1)
            "cash basis: card purchases do NOT count when swiped; the card bill counts in the month it is paid (shown as tag 'Card bills')"
        else
            "swipe basis: card purchases count when swiped; card bills are not added"
        // Money put on cards this month that will be paid later.
        val onCards = (0 until snap.getJSONArray("txns").length())
            .map { snap.getJSONArray("txns").getJSONObject(it) }
            .filter { it.optBoolean("card") && it.optBoolean("buy")
                && it.getLong("time") in period(0).getLong("start") until period(0).getLong("end") }
            .sumOf { it.getDouble("amount") }
        // A daily cap of zero or less is reported as the word "automatic" instead of a number.
        return JSONObject().put("basis", mode)
            .put("on_cards_this_month_to_pay_later", r(onCards))
            .put("salary", s.getDouble("salary")).put("monthly_limit", lim)
            .put("daily_cap", if (s.getDouble("dailyCap") > 0) s.getDouble("dailyCap") else "automatic")
            .put("allowed_today", r(s.getDouble("allowanceToday")))
            .put("spent_today", r(s.getDouble("spentToday")))
            .put("periods", ps).toString()
    }

    /**
     * The linked map keeps first-seen order, and the stable descending sort keeps that order among
     * equal totals. Non-spending rows are left out.
     */
    private fun byCategory(i: Int): JSONArray {
        val g = linkedMapOf<String, Double>()
        rows(i).filter { it.getBoolean("spend") }.forEach { g[tag(it)] = (g[tag(it)] ?: 0.0) + it.getDouble("amount") }
        return arr(g.entries.sortedByDescending { it.value }
            .map { JSONObject().put("tag", it.key).put("amount", r(it.value)) })
    }

    /**
     * Shop names are grouped by a loose key: lowercase, no spaces, first 12 characters. "Swiggy
     * Instamart" and "SWIGGY INSTAMART BLR" both become "swiggyinstam".
     */
    private fun key(m: String) = m.lowercase().replace(" ", "").take(12)

    /**
     * Each key keeps the first raw merchant name seen as its display name. `n` is clamped to the
     * range 1 to 50 before the sorted totals are cut.
     */
    private fun topShops(i: Int, n: Int): JSONArray {
        val rs = rows(i).filter { it.getBoolean("spend") }
        val names = HashMap<String, String>(); val sum = HashMap<String, Double>(); val cnt = HashMap<String, Int>()
        for (t in rs) {
            val k = key(t.getString("merchant")); names.putIfAbsent(k, t.getString("merchant"))
            sum[k] = (sum[k] ?: 0.0) + t.getDouble("amount"); cnt[k] = (cnt[k] ?: 0) + 1
        }
        return arr(sum.entries.sortedByDescending { it.value }.take(n.coerceIn(1, 50)).map {
            JSONObject().put("shop", names[it.key]).put("amount", r(it.value)).put("payments", cnt[it.key])
        })
    }

    /**
     * ISO date strings in a TreeMap sort in date order. Days with no spending get no entry, so a
     * chart drawn from this has gaps, not zeros.
     */
    private fun byDay(i: Int): JSONArray {
        val g = TreeMap<String, Double>()
        rows(i).filter { it.getBoolean("spend") }
            .forEach { g[day(it.getLong("time")).toString()] = (g[day(it.getLong("time")).toString()] ?: 0.0) + it.getDouble("amount") }
        return arr(g.entries.map { JSONObject().put("date", it.key).put("amount", r(it.value)) })
    }

    /**
     * With no period, all transactions are searched, including non-spending ones. Results are
     * sorted newest first, then filtered, then cut to a limit clamped to the range 1 to 100.
     */
    private fun search(query: String, wantedTag: String, min: Double, period: Int?, limit: Int): JSONArray {
        val src = if (period == null) (0 until snap.getJSONArray("txns").length()).map { snap.getJSONArray("txns").getJSONObject(it) }
                  else rows(period)
        // Text match is a case-insensitive substring of the merchant with the query trimmed. Tag
        // match ignores case, and "Untagged" finds rows with a null tag. `min` is compared with
        // the unrounded amount.
        val out = src.sortedByDescending { it.getLong("time") }.filter {
            (query.isBlank() || it.getString("merchant").lowercase().contains(query.lowercase().trim())) &&
            (wantedTag.isBlank() || tag(it).equals(wantedTag, true)) &&
            it.getDouble("amount") >= min
        }.take(limit.coerceIn(1, 100))
        // A blank or missing `cls` is reported as kind "CASH", and each `id` is what `propose_tag`
        // expects.
        return arr(out.map {
            JSONObject().put("id", it.getString("id")).put("date", day(it.getLong("time")).toString())
                .put("shop", it.getString("merchant")).put("amount", r(it.getDouble("amount")))
                .put("tag", if (it.isNull("tag")) JSONObject.NULL else it.getString("tag"))
                .put("kind", it.optString("cls").ifBlank { "CASH" })
                .put("counts_as_spending", it.getBoolean("spend"))
                .put("from", it.optString("acct"))
        })
    }

    /**
     * Counts only outgoing rows that are neither spending nor refunds and carry a `cls`, and sums
     * them by that class.
     */
    private fun moves(i: Int): JSONObject {
        val g = linkedMapOf<String, Double>()
        rows(i).filter { !it.getBoolean("spend") && !it.getBoolean("refund") && it.getBoolean("out") && it.optString("cls").isNotBlank() }
            .forEach { g[it.getString("cls")] = (g[it.getString("cls")] ?: 0.0) + it.getDouble("amount") }
        val o = JSONObject(); g.forEach { (k, v) -> o.put(k, r(v)) }; return o
    }

    /**
     * Projects a straight line from the current pace in period 0, measured up to the snapshot's
     * `generatedAt` time.
     */
    private fun forecast(): JSONObject {
        val p = period(0); val rs = rows(0)
        val net = rs.filter { it.getBoolean("spend") }.sumOf { it.getDouble("amount") } -
                  rs.filter { it.getBoolean("refund") }.sumOf { it.getDouble("amount") }
        val day = 86_400_000L
        // The current day counts as elapsed. A snapshot taken 9.5 days after the start gives 9 + 1
        // = 10, and the result is never below 1.
        val elapsed = ((snap.getLong("generatedAt") - p.getLong("start")) / day + 1).coerceAtLeast(1)
        // The month length is never shorter than the days elapsed, so the projection can't fall
        // below the spending so far.
        val totalDays = ((p.getLong("end") - p.getLong("start")) / day).coerceAtLeast(elapsed)
        // For example, 15000 net over 10 days of a 30-day month projects to 15000 / 10 × 30 =
        // 45000.
        val proj = net / elapsed * totalDays
        val lim = snap.getJSONObject("settings").getDouble("monthLimit")
        // The safe daily amount splits the unused limit over the days left, with at least one day.
        // A limit of 40000 with 15000 spent and 20 days left gives 25000 / 20 = 1250. When the
        // limit is already passed it gives 0.
        return JSONObject().put("spent_so_far", r(net)).put("days_elapsed", elapsed)
            .put("days_in_month", totalDays).put("projected_month_end", r(proj))
            .put("monthly_limit", lim).put("projected_vs_limit", r(proj - lim))
            .put("safe_per_day_from_now", r(kotlin.math.max(0.0, lim - net) / (totalDays - elapsed).coerceAtLeast(1)))
    }

    /**
     * Reads from `byCategory`, so the base amount is already rounded to whole rupees and counts
     * only spending rows.
     */
    private fun whatIf(tag: String, pct: Double, i: Int): JSONObject {
        val c = byCategory(i)
        var base: Double? = null
        // The tag match ignores case. The whole list is scanned, so if several entries match, the
        // last one wins.
        for (k in 0 until c.length()) if (c.getJSONObject(k).getString("tag").equals(tag, true))
            base = c.getJSONObject(k).getDouble("amount")
        // A tag with no spending in the period throws, and the model gets an error instead of a
        // zero saving.
        val spent = base ?: throw IllegalArgumentException("no spending tagged '$tag' in that period")
        // `cut_percent` echoes the raw value, but the saving uses it clamped to the range 0 to
        // 100. Cutting 20 percent of 3000 saves 600.
        return JSONObject().put("tag", tag).put("spent_on_tag", r(spent)).put("cut_percent", pct)
            .put("would_save", r(spent * pct.coerceIn(0.0, 100.0) / 100))
    }

    /**
     * The transaction can be in any period. The tag must exactly match, including case, an entry
     * in the snapshot's `tags` list.
     */
    private fun proposeTag(id: String, tag: String, why: String): String {
        val t = (0 until snap.getJSONArray("txns").length()).map { snap.getJSONArray("txns").getJSONObject(it) }
            .firstOrNull { it.getString("id") == id } ?: throw IllegalStateException("unknown transaction id")
        val tags = (0 until snap.getJSONArray("tags").length()).map { snap.getJSONArray("tags").getString(it) }
        require(tag in tags) { "tag must be one of $tags" }
        return queue("tag", 0.0, "Tag ${t.getString("merchant")} ₹${r(t.getDouble("amount"))} as $tag", why)
            { it.put("id", id).put("tag", tag) }
    }

    /**
     * The key must exist among the snapshot's review items, which is why the error asks the model
     * to list them first.
     */
    private fun proposeReview(key: String, answer: String, why: String): String {
        val rv = snap.optJSONArray("review") ?: JSONArray()
        val item = (0 until rv.length())
            .map { rv.getJSONObject(it) }
            .firstOrNull { it.getString("key") == key }
            ?: throw IllegalStateException("unknown review key; call review_items first")
        // The answer is matched case-sensitively against REVIEW_ANSWERS.
        require(answer in REVIEW_ANSWERS) { "answer must be one of ${REVIEW_ANSWERS.sorted()}" }
        // The label shows the review item's name and rounded total so the owner knows which
        // payment the answer is for.
        return queue("review", 0.0, "Treat ${item.getString("name")} (₹${r(item.getDouble("total"))}) as $answer", why)
            { it.put("key", key).put("answer", answer) }
    }

    /**
     * Adds the proposal to `proposals` and reports success to the model, which never learns
     * whether the owner applied it. `fill` adds the fields for that kind.
     */
    private fun queue(kind: String, v: Double, label: String, why: String, fill: (JSONObject) -> Unit): String {
        // The list size is added to the millisecond time so that two proposals queued within the
        // same millisecond still get different ids.
        val p = JSONObject().put("id", "a${System.currentTimeMillis()}${proposals.size}")
            .put("kind", kind).put("label", label).put("why", why).also(fill)
        proposals.add(p)
        return """{"queued":true,"note":"The owner will see an Apply button. Nothing changes until they tap it."}"""
    }

    /**
     * Copies a list of objects into a JSONArray, keeping their order.
     */
    private fun arr(list: List<JSONObject>): JSONArray = JSONArray().also { a -> list.forEach { a.put(it) } }

    // ---- the tool catalogue the model sees ----

    /** One tool: its name, description and parameter schema. */
    class Def(val name: String, val description: String, val params: JSONObject)

    /**
     * Holds the catalogue shared by all instances and the set of allowed review answers.
     */
    companion object {
        /**
         * Shared definition of the period argument, so every tool describes indexes the same way
         * `period` checks them.
         */
        private val periodParam = Triple("period", "integer", "0 = current salary month, 1 = last month, 2 = the one before")

        /**
         * Builds an object schema from name, type and description triples. `additionalProperties`
         * false forbids arguments not listed, and `required` is empty unless it is given.
         */
        private fun p(vararg f: Triple<String, String, String>, required: List<String> = emptyList()): JSONObject {
            val props = JSONObject()
            f.forEach { (n, t, d) -> props.put(n, JSONObject().put("type", t).put("description", d)) }
            return JSONObject().put("type", "object").put("properties", props)
                .put("required", JSONArray(required)).put("additionalProperties", false)
        }

        /**
         * A tool's schema property names must match the keys its branch in `call` reads, such as
         * `min_amount` and `txn_id`. Renaming one side alone makes the argument fall back to a
         * default or throw.
         */
        val DEFS = listOf(
            Def("overview", "Salary, monthly limit, daily cap, today's allowance and spending, and totals for the last 3 salary months.", p()),
            Def("spending_by_category", "Spending per tag for a salary month.", p(periodParam)),
            Def("top_shops", "Biggest shops by total spent in a salary month.", p(periodParam, Triple("n", "integer", "how many, default 10"))),
            Def("spending_by_day", "Spending per calendar day in a salary month. Use for line or bar charts.", p(periodParam)),
            Def("search_transactions", "Find payments by shop name text, tag ('Untagged' for none) or minimum amount. Returns ids for propose_tag.",
                p(Triple("query", "string", "text in the shop name"), Triple("tag", "string", "exact tag"),
                  Triple("min_amount", "number", "minimum rupees"), periodParam, Triple("limit", "integer", "max rows, default 30"))),
            Def("accounts", "Bank accounts, cards, wallets and the pot found in the messages, with last known balance.", p()),
            Def("own_money_moves", "Money moved between the owner's own accounts, into or out of the pot, card bills, wallet top-ups. Not spending.", p(periodParam)),
            Def("forecast_month_end", "Projected spending at month end at the current pace, compared with the limit.", p()),
            Def("what_if_cut", "How much would be saved by cutting spending on one tag by a percent.",
                p(Triple("tag", "string", "tag name"), Triple("percent", "number", "0 to 100"), periodParam, required = listOf("tag", "percent"))),
            Def("review_items", "Large payments the app could not place, waiting for the owner's answer. Each has a key.", p()),
            Def("propose_tag", "Suggest a tag for one payment. The owner must tap Apply.",
                p(Triple("txn_id", "string", "id from search_transactions"), Triple("tag", "string", "one of the tags"), Triple("why", "string", "short reason"), required = listOf("txn_id", "tag"))),
            Def("propose_daily_cap", "Suggest a daily spending cap in rupees (0 = automatic). The owner must tap Apply.",
                p(Triple("amount", "number", "rupees"), Triple("why", "string", "short reason"), required = listOf("amount"))),
            Def("propose_monthly_limit", "Suggest a new monthly limit. The owner must tap Apply.",
                p(Triple("amount", "number", "rupees"), Triple("why", "string", "short reason"), required = listOf("amount"))),
            Def("propose_review_answer", "Suggest how to treat a waiting payment: OWN, SET_ASIDE, CARD_BILL, WALLET or SPEND. The owner must tap Apply.",
                p(Triple("key", "string", "key from review_items"), Triple("answer", "string", "OWN | SET_ASIDE | CARD_BILL | WALLET | SPEND"),
                  Triple("why", "string", "short reason"), required = listOf("key", "answer"))),
            Def("subscriptions", "Payments that repeat about monthly at a steady amount, with the yearly cost.", p()),
            Def("people", "Totals paid to people (names that look like people or are tagged People), biggest first.", p()),
            Def("refund_matches", "Refunds matched to the purchase they belong to.", p()),
            Def("suggest_budgets", "Category limits suggested from the last 3 months of spending.", p()),
            Def("bills", "Credit card bills found in messages: total due, minimum due, due date.", p()),
            Def("goals", "The owner's savings goals with progress and the weekly amount needed.", p()),
            Def("propose_goal", "Suggest a savings goal. The owner must tap Apply.",
                p(Triple("name", "string", "what for"), Triple("target", "number", "rupees"),
                  Triple("deadline", "string", "YYYY-MM-DD"), Triple("saved", "number", "already saved"),
                  required = listOf("name", "target", "deadline"))),
            Def("save_memory", "Save one short lasting note about the owner's preferences for yourself.",
                p(Triple("note", "string", "the note"), required = listOf("note"))),
            Def("best_card", "Credit cards ranked by which to use now: the bill for a purchase made today comes due latest on the first one. Due dates are estimated from bills found in messages.", p()),
            Def("news", "Latest headlines about companies the owner pays (banks, cards, shops) or holds. Only company names and headlines.", p()),
            Def("ask_agent", "Hand a task to a teammate and get their answer: kabir (accounts, payments, tags), tara (bills, subscriptions, refunds, which card), arjun (limits, forecast, savings, goals), zoya (news).",
                p(Triple("agent", "string", "kabir | tara | arjun | zoya"), Triple("task", "string", "what to do"), required = listOf("agent", "task"))),
        )
        /**
         * `proposeReview` checks answers against this set. Its error message lists the values
         * sorted, not in the order written here.
         */
        val REVIEW_ANSWERS = setOf("OWN", "SET_ASIDE", "CARD_BILL", "SPEND", "WALLET")
    }
}
