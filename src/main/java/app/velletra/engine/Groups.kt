package app.velletra.engine

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Shared-expense splitting: balances, "settle up", POOL contributions and
 * trip reports, group merge, and bank auto-clear matching. Pure logic —
 * no Android, no IO.
 */
object Groups {

    /** Sentinel id meaning "the group's shared pot" on the pool side of a [Transfer]. */
    const val POOL = "POOL"

    /** Trip-report tags offered in the picker. */
    val TRIP_TAGS = listOf("Food", "Travel", "Stay", "Fun", "Shopping", "Other")

    /**
     * Rounds to two decimals (paise); kotlin.math.round sends exact ties to the even value.
     */
    private fun r2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0

    /** Equal split to the paisa; the leftover paise go to the first member. */
    fun equalShares(amount: Double, ids: List<String>): Map<String, Double> {
        if (ids.isEmpty()) return emptyMap()
        // Each share is floored to the paisa, so the shares never sum to more than the amount.
        // Example: 100 over 3 gives 33.33 each, and 0.01 is left over.
        val each = Math.floor(amount * 100.0 / ids.size) / 100.0
        val rest = r2(amount - each * ids.size)
        // The leftover goes to the first id, so 100 over 3 becomes 33.34, 33.33, 33.33.
        return ids.mapIndexed { i, id -> id to r2(if (i == 0) each + rest else each) }.toMap()
    }

    /**
     * Balance per participant id (member ids + [POOL]); positive = is owed.
     * Pool rows with (near) zero balance are hidden from the list.
     */
    fun balances(g: Group): Map<String, Double> {
        // Insertion order keeps members in group order. Every member starts at zero, so members
        // with no activity still get a row. POOL only appears once an expense or transfer names
        // it.
        val b = LinkedHashMap<String, Double>()
        g.members.forEach { b[it.id] = 0.0 }
        fun add(id: String, v: Double) { b[id] = (b[id] ?: 0.0) + v }
        for (e in g.expenses) {
            add(e.paidBy, e.amount)
            e.shares.forEach { (id, v) -> add(id, -v) }
        }
        for (t in g.transfers) {
            // The sender of a transfer has settled some of their debt, so their balance rises and
            // the receiver's falls.
            add(t.from, t.amount)
            add(t.to, -t.amount)
        }
        // Member rows are always kept, even at zero. Only the POOL row is dropped below half a
        // rupee.
        return b
            .mapValues { r2(it.value) }
            .filterNot { (k, v) -> k == POOL && abs(v) < 0.5 }
    }

    /** Simplified "settle up" plan: payers greedily net owed. */
    fun settleUp(bal: Map<String, Double>): List<Settle> {
        // Balances within half a rupee of zero count as settled on both sides.
        val owe = bal.filter { it.value < -0.5 }
            .map { it.key to -it.value }
            .sortedByDescending { it.second }
            .toMutableList()
        val credit = bal.filter { it.value > 0.5 }
            .map { it.key to it.value }
            .sortedByDescending { it.second }
            .toMutableList()
        val out = mutableListOf<Settle>()
        var i = 0
        var j = 0
        // The amounts are copied into mutable lists because the pairs cannot be changed in place.
        val oweAmounts = owe.map { it.second }.toMutableList()
        val creditAmounts = credit.map { it.second }.toMutableList()
        // Each step empties at least one side, so one index always advances and the loop ends.
        // Example: A owes 70 and B owes 30 to C, who is owed 100. This gives A→C 70 and B→C 30.
        while (i < oweAmounts.size && j < creditAmounts.size) {
            val x = minOf(oweAmounts[i], creditAmounts[j])
            // Amounts under one rupee are still netted but never emitted. Emitted amounts are
            // whole rupees.
            if (x >= 1) out.add(Settle(owe[i].first, credit[j].first, x.roundToLong().toDouble()))
            oweAmounts[i] -= x
            creditAmounts[j] -= x
            if (oweAmounts[i] < 0.5) i++
            if (creditAmounts[j] < 0.5) j++
        }
        return out
    }

    /** Money collected into the pot minus money paid back out of it. */
    fun poolIn(g: Group): Double =
        g.transfers.filter { it.kind == POOL && it.to == POOL }.sumOf { it.amount } -
            g.transfers.filter { it.kind == POOL && it.from == POOL }.sumOf { it.amount }

    fun poolSpent(g: Group): Double =
        g.expenses.filter { it.paidBy == POOL }.sumOf { it.amount }

    fun total(g: Group): Double = g.expenses.sumOf { it.amount }

    /** My balance: positive = I'm owed by the group. */
    fun mine(g: Group): Double = balances(g)[g.meId] ?: 0.0

    fun summary(g: Group): TripSummary {
        val total = total(g)
        val zone = ZoneId.systemDefault()
        val byDay = g.expenses
            .groupBy { Instant.ofEpochMilli(it.time).atZone(zone).toLocalDate().toEpochDay() }
            .map { (day, list) -> day to list.sumOf { it.amount } }
            .sortedBy { it.first }
        // This is the inclusive calendar span between the first and last expense, gaps included.
        // Example: spending on days 10 and 12 gives 3 days. Day boundaries follow the device's
        // time zone.
        val days = if (byDay.isEmpty()) 0
        else (byDay.last().first - byDay.first().first + 1).toInt()
        val used = HashMap<String, Double>()
        val paid = HashMap<String, Double>()
        for (e in g.expenses) {
            e.shares.forEach { (id, v) -> used[id] = (used[id] ?: 0.0) + v }
            paid[e.paidBy] = (paid[e.paidBy] ?: 0.0) + e.amount
        }
        return TripSummary(
            total = total,
            days = days,
            perDay = if (days > 0) total / days else 0.0,
            byTag = g.expenses
                .groupBy { it.tag }
                .map { (tag, list) -> tag to list.sumOf { it.amount } }
                .sortedByDescending { it.second },
            byDay = byDay,
            used = used,
            paid = paid,
            poolIn = poolIn(g),
            poolSpent = poolSpent(g),
            biggest = g.expenses.maxByOrNull { it.amount },
            settle = settleUp(balances(g)),
        )
    }

    /** Plain-text trip report, shareable as-is. */
    fun summaryText(g: Group): String {
        val s = summary(g)
        val sb = StringBuilder()
        sb.append("${g.name}: ${rupees(s.total)} spent")
        if (s.days > 0) sb.append(" over ${s.days} day${if (s.days > 1) "s" else ""}")
        sb.append(".\n")
        s.byTag.forEach { (tag, sum) -> sb.append("· $tag ${rupees(sum)}\n") }
        if (s.poolIn > 0)
            sb.append("Pool: ${rupees(s.poolIn)} in, ${rupees(s.poolSpent)} spent, " +
                "${rupees(s.poolLeft)} left.\n")
        sb.append("\nEach person used:\n")
        g.members.forEach { m ->
            val who = if (m.id == g.meId) "Me" else m.name
            sb.append("· $who ${rupees(s.used[m.id] ?: 0.0)}\n")
        }
        if (s.settle.isEmpty()) sb.append("\nAll square.")
        else {
            sb.append("\nTo settle up:\n")
            s.settle.forEach { t -> sb.append("· ${who(g, t.from)} pays ${who(g, t.to)} ${rupees(t.amount)}\n") }
        }
        // Removes the trailing newline of the last line.
        return sb.toString().trim()
    }

    private fun who(g: Group, id: String): String =
        if (id == POOL)
            "The pool${g.member(g.keeper)?.let { " (" + (if (it.id == g.meId) "me" else it.name) + ")" } ?: ""}"
        else if (id == g.meId) "Me" else g.member(id)?.name ?: "Someone"

    /**
     * Merge two renditions of the same group: members, expenses and transfers
     * union by id (theirs win on the same id), the name comes from [theirs],
     * a positive budget from [theirs] wins, and the group is closed if either is.
     */
    fun merge(mine: Group, theirs: Group): Group {
        // With Map `+`, theirs replaces mine on the same id, and ids already in mine keep their
        // position.
        val members = (mine.members.associateBy { it.id } + theirs.members.associateBy { it.id }).values.toList()
        val expenses = (mine.expenses.associateBy { it.id } + theirs.expenses.associateBy { it.id })
            .values.sortedByDescending { it.time }
        val transfers = (mine.transfers.associateBy { it.id } + theirs.transfers.associateBy { it.id })
            .values.sortedByDescending { it.time }
        return mine.copy(
            name = theirs.name,
            members = members,
            expenses = expenses,
            transfers = transfers,
            budget = if (theirs.budget > 0) theirs.budget else mine.budget,
            closed = mine.closed || theirs.closed,
            // Their keeper wins unless it is blank.
            keeper = theirs.keeper.ifBlank { mine.keeper },
        )
    }

    /** A candidate clear-bill from a parsed SMS. */
    data class BankMove(
        val id: String,
        val time: Long,
        val amount: Double,
        val person: String,
        val incoming: Boolean,
    )

    /** One proposed clear-bill for a bank move. */
    data class Match(
        val groupId: String,
        val from: String,
        val to: String,
        val amount: Double,
        val moveId: String,
    )

    /**
     * Match bank bill-clears to group settle-ups: name AND amount must agree.
     * At most one proposal per move, taken from the first open group (created
     * no later than the move) that matches; moves already recorded as
     * transfers are skipped.
     */
    fun matchBank(groups: List<Group>, moves: List<BankMove>): List<Match> {
        /**
         * A move already recorded as a transfer with id "sms:<move id>" is skipped.
         */
        val used = groups.flatMap { g -> g.transfers.map { it.id } }.toMutableSet()
        val out = mutableListOf<Match>()
        /**
         * Moves are handled oldest first. Adding each proposed id to the set stops a repeated move
         * id from matching twice.
         */
        for (m in moves.sortedBy { it.time }) {
            val id = "sms:${m.id}"
            if (id in used) continue
            for (g in groups) {
                // Settle-ups are recomputed from the group's recorded balances, so proposals made
                // earlier in this loop do not reduce them.
                if (g.closed || m.time < g.created) continue
                val owes = settleUp(balances(g))
                val hit = g.members
                    .filter { it.id != g.meId && nameMatch(it.name, m.person) }
                    .firstNotNullOfOrNull { person ->
                        // They paid ME → a transfer from them to me; I paid them → vice versa.
                        owes.firstOrNull {
                            if (m.incoming) it.from == person.id && it.to == g.meId
                            else it.from == g.meId && it.to == person.id
                        }?.takeIf { abs(it.amount - m.amount) <= maxOf(1.0, it.amount * 0.01) }
                    } ?: continue
                out.add(Match(g.id, hit.from, hit.to, m.amount, id))
                used.add(id)
                break
            }
        }
        return out
    }

    /** Person-name match: first names or subsets agree ("Anya" ~ "Anya S"). */
    fun nameMatch(member: String, payee: String): Boolean {
        val a = words(member)
        val b = words(payee)
        // A member first name shorter than 3 letters is too vague to match on.
        if (a.isEmpty() || b.isEmpty() || a.first().length < 3) return false
        if (a.first() in b) return true
        // Otherwise every member word must be a prefix of a payee word, or the other way round.
        return a.size > 1 && a.all { w -> b.any { it.startsWith(w) || w.startsWith(it) } }
    }

    private val STOP = setOf("mr", "ms", "mrs", "upi", "to", "from", "by")
    /**
     * Non-letters split words, so digits and non-ASCII letters are dropped. Single-letter initials
     * and titles are also dropped, so "Anya S" becomes just "anya".
     */
    private fun words(s: String) = s.lowercase()
        .split(Regex("[^a-z]+"))
        .filter { it.length >= 2 && it !in STOP }
}
