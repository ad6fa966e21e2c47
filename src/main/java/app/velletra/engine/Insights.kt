package app.velletra.engine

import kotlin.math.abs

/** Indian lakh-locale whole rupees: ₹1,23,456. */
fun rupees(v: Double): String {
    val n = Math.round(v)
    val s = Math.abs(n).toString()
    val grouped =
        if (s.length <= 3) s
        else {
            val last3 = s.takeLast(3)
            val rest = s.dropLast(3)
            // Digits above the last three group in pairs from the right: 1234567 gives 12,34,567.
            rest.reversed().chunked(2).joinToString(",").reversed() + "," + last3
        }
    return (if (n < 0) "-₹" else "₹") + grouped
}

/** Plain calculations over ledger rows: what renews, what was charged twice,
 *  what looks off, money moving through people. */
object Insights {

    // Shop names, brands, verbs. Never show these as "someone".
    private val business = setOf(
        "pvt", "ltd", "enterprises", "enterprise", "store", "stores", "mart", "food", "foods", "sweet", "sweets",
        "cafe", "hotel", "restaurant", "medical", "medico", "pharmacy", "drug", "parking", "parki", "railw",
        "railway", "pay", "bank", "super", "market", "general", "bakery", "corner", "shop", "mall", "fuel",
        "petrol", "auto", "care", "tyre", "motors", "hospital", "clinic", "kitchen", "tandoori", "point", "house",
        "plaza", "bhel", "wala", "traders", "agency", "services", "payments", "retail", "limited", "club", "ltd.",
        "technologies", "tech", "invest", "investment", "mutual", "fund", "capital", "securities", "finance",
        "broking", "insurance", "ticket", "tick", "travel", "tours", "desi", "designs", "myntra", "flipkart",
        "amazon", "swiggy", "zomato", "blinkit", "confirm", "airtel", "jio",
    )

    /**
     * Empty input gives 0.0. An even count averages the middle two, so [100, 300] gives 200.
     */
    private fun median(vs: List<Double>): Double {
        if (vs.isEmpty()) return 0.0
        val s = vs.sorted()
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }

    private fun key(m: String) = merchantKey(m)

    /**
     * Different keys match only when the shorter one is at least `min` characters long and begins
     * the longer one.
     */
    private fun same(a: String, b: String, min: Int): Boolean {
        if (a == b) return true
        val s = if (a.length <= b.length) a else b
        val l = if (s == a) b else a
        return s.length >= min && l.startsWith(s)
    }

    /** Runs of rows for one shop, oldest first. A key that begins another key with
     *  at least `min` characters joins its group; the group keeps the longer key. */
    private fun byShop(rows: List<InRow>, min: Int = 8): List<List<InRow>> {
        val groups = mutableListOf<MutableList<InRow>>()
        val keys = mutableListOf<String>()
        // Sorting oldest first makes `zipWithNext` see consecutive charges and makes `last()` the
        // latest row.
        for (r in rows.sortedBy { it.time }) {
            val k = key(r.merchant)
            // The first group whose key matches takes the row. Keys can grow, so later rows are
            // compared against the longest key seen.
            val i = keys.indexOfFirst { same(it, k, min) }
            if (i >= 0) { groups[i] += r; if (k.length > keys[i].length) keys[i] = k } else { keys += k; groups += mutableListOf(r) }
        }
        return groups
    }

    data class Sub(val merchant: String, val amount: Double, val count: Int, val lastTime: Long, val nextDue: Long, val yearly: Double)

    /** Charges that come back on a regular cadence for an amount that barely moves.
     *  Median gap of 26 to 35 days, charges of 99 and up, each within 12% of the median amount. */
    fun subscriptions(rows: List<InRow>): List<Sub> = byShop(rows.filter { it.spend && it.out && it.amount >= 99 }, min = 5)
        .mapNotNull { g ->
            if (g.size < 2) return@mapNotNull null
            val gaps = g.zipWithNext { a, b -> (b.time - a.time) / 86_400_000.0 }
            val amt = median(g.map { it.amount })
            if (median(gaps) in 26.0..35.0 && g.all { abs(it.amount - amt) <= 0.12 * amt } && g.size >= 2)
                // The next charge is assumed 30 days after the last. For example, 199 a month
                // gives 2388 a year.
                Sub(g.last().merchant, amt, g.size, g.last().time, g.last().time + 30L * 86_400_000, amt * 12)
            else null
        }.sortedByDescending { it.yearly }

    data class Dup(val merchant: String, val amount: Double, val first: Long, val second: Long)

    /** The same charge on the same shop twice inside ten minutes. */
    fun duplicates(rows: List<InRow>, windowMs: Long = 10 * 60_000L): List<Dup> = byShop(rows.filter { it.spend && it.out && it.amount >= 50 })
            .flatMap { g -> g.zipWithNext().filter { (a, b) -> a.amount == b.amount && b.time - a.time <= windowMs }
                .map { (a, b) -> Dup(b.merchant, b.amount, a.time, b.time) } }

    /** A spend far out of line for this shop or, at a new place, for the account. */
    fun unusual(row: InRow, history: List<InRow>): String? {
        if (!row.spend || !row.out) return null
        val same = history.filter { it.id != row.id && it.spend && it.out && sameMerchant(key(it.merchant), key(row.merchant)) }
        // One or two earlier spends at this shop give no verdict. Example: a median of 400 flags
        // 1300, since it is at least 500 and above 1200.
        return if (same.size >= 3) {
            val med = median(same.map { it.amount })
            if (row.amount >= 500 && row.amount > 3 * med)
                "${row.merchant} is usually about ${rupees(med)}; this was ${rupees(row.amount)}." else null
        } else if (same.isEmpty()) {
            // With no other spends in the history this median is 0.0, so any new-place spend of
            // 3000 or more is flagged.
            val med = median(history.filter { it.spend && it.out && it.id != row.id }.map { it.amount })
            if (row.amount >= 3000 && row.amount > 8 * med)
                "${rupees(row.amount)} at a new place, ${row.merchant}. Your usual payment is ${rupees(med)}." else null
        } else null
    }

    /** Where the month is heading, once there are days to go on. */
    fun pace(spentSoFar: Double, daysElapsed: Int, totalDays: Int, limit: Double): String? {
        if (daysElapsed < 5 || limit <= 0) return null
        // Straight-line projection: 6000 spent over 10 days of a 30-day month projects 18000.
        val proj = spentSoFar / daysElapsed * totalDays
        return if (proj > limit) "At this pace you will spend ${rupees(proj)} this month, ${rupees(proj - limit)} over your limit."
        else null
    }

    data class RefundMatch(val refund: InRow, val purchase: InRow?, val full: Boolean)

    /** For each refund, the purchase it most likely reverses: same shop, not
     *  later, not more than ninety days back, the amount as close as can be. */
    fun refundMatches(rows: List<InRow>): List<RefundMatch> {
        val spends = rows.filter { it.spend && it.out }
        return rows.filter { it.refund && !it.merchant.contains("cashback", true) }.map { r ->
            val candidates = spends.filter { it.time < r.time && r.time - it.time <= 90L * 86_400_000 && it.amount >= r.amount - 0.50 }
            val shop = candidates.filter { sameMerchant(key(it.merchant), key(r.merchant.replace(" refund", ""))) || key(it.merchant).take(5) == key(r.merchant).take(5) }
            // The closest amount at the same shop wins. Failing that, the first earlier row within
            // 0.50 is taken, whatever its shop.
            val best = (shop.minByOrNull { abs(it.amount - r.amount) }
                ?: candidates.firstOrNull { abs(it.amount - r.amount) < 0.50 })
            RefundMatch(r, best, best != null && abs(best.amount - r.amount) < 0.50)
        }
    }

    fun looksLikePerson(name: String): Boolean {
        val w = name.trim().split(Regex("\\s+"))
        // Every one of 2 to 4 words must be letters only, at least two long, and not in `business`
        // once lowercased with trailing dots removed.
        return w.size in 2..4 && w.all { it.length >= 2 && it.all { c -> c.isLetter() } }
            && w.none { it.lowercase().trimEnd('.') in business }
    }

    data class Person(val name: String, val total: Double, val count: Int, val last: Long, val tagged: Boolean)

    fun people(rows: List<InRow>): List<Person> = byShop(rows.filter { it.spend && it.out && (it.tag == "People" || looksLikePerson(it.merchant)) })
            .map { g -> Person(g.maxByOrNull { it.merchant.length }!!.merchant, g.sumOf { it.amount }, g.size, g.last().time, g.any { it.tag == "People" }) }
            .sortedByDescending { it.total }

    /** A limit per tag from the average spent per period, plus a tenth,
     *  rounded up to the next hundred and never below 500. */
    fun budgets(rows: List<InRow>, periods: List<Period>): Map<String, Double> {
        // A tag adds a sum only for periods where it had spend, so the average skips empty
        // periods. Null tags become "Untagged" and are dropped below. Example: sums 2000 and 3000
        // give 2500 × 1.1 = 2750, which rounds up to 2800.
        val sums = periods.flatMap { p -> rows.filter { it.spend && it.out && it.time >= p.start && it.time < p.end }
            .groupBy { it.tag ?: "Untagged" }.mapValues { (_, v) -> v.sumOf { it.amount } }.entries }
            .groupByTo(HashMap<String, MutableList<Double>>(), { it.key }, { it.value })
        return sums.filterKeys { it != "Untagged" }.mapValues { (_, v) ->
            val avg = v.average() * 1.1
            maxOf(500.0, kotlin.math.ceil(avg / 100) * 100)
        }
    }

    data class Salary(val amount: Double, val day: Int)

    /** The largest income credit of each month, when it is about the same amount
     *  and lands around the same day of the month every time, is taken to be pay. */
    fun salary(rows: List<InRow>, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): Salary? {
        val inc = rows.filter { it.cls == "INCOME" && !it.out && it.amount >= 5000 }
        /**
         * year × 12 + month gives each calendar month in `zone` its own key.
         */
        val best = inc.groupBy { val d = java.time.Instant.ofEpochMilli(it.time).atZone(zone); d.year * 12 + d.monthValue }
            .mapValues { (_, v) -> v.maxBy { it.amount } }
        if (best.size < 2) return null
        val amt = median(best.values.map { it.amount })
        val days = best.values.map { java.time.Instant.ofEpochMilli(it.time).atZone(zone).dayOfMonth }
        /**
         * The median day is truncated, so days 1 and 2 give 1. Every month must then fall within 3
         * days of it.
         */
        val day = median(days.map { it.toDouble() }).toInt()
        return if (best.values.all { abs(it.amount - amt) <= 0.15 * amt } && days.all { abs(it - day) <= 3 }) Salary(amt, day) else null
    }

    /** Per-period spend for every key, largest total first. */
    fun perPeriod(rows: List<InRow>, periods: List<Period>, keyOf: (InRow) -> String): Map<String, List<Double>> {
        val out = LinkedHashMap<String, DoubleArray>()
        periods.forEachIndexed { i, p -> rows.filter { it.spend && it.out && it.time >= p.start && it.time < p.end }
            .forEach { out.getOrPut(keyOf(it)) { DoubleArray(periods.size) }[i] += it.amount } }
        // `sortedByDescending` is stable, so equal totals keep first-seen order. Periods with no
        // spend stay 0.0.
        return out.entries.sortedByDescending { it.value.sum() }.associate { it.key to it.value.toList() }
    }
}
