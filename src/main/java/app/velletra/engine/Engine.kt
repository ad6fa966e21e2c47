package app.velletra.engine

// ── Merchant identity ──
// Strips payment-gateway prefixes (PTM*, PAY*, RAZ*, CF*) and non-alphanumerics
fun merchantKey(s: String): String =
    s.uppercase().replace(Regex("^(PTM|PAY|RAZ|CF)\\*"), "").replace(Regex("[^A-Z0-9]"), "")

fun sameMerchant(a: String, b: String): Boolean {
    if (a == b) return true
    val (s, l) = if (a.length <= b.length) a to b else b to a
    // A prefix only counts when the shorter key has at least 8 characters, so "AMAZONPA" matches
    // "AMAZONPAYINDIA".
    return s.length >= 8 && l.startsWith(s)
}

object Engine {
    /**
     * @param payeeRules merchantKey -> decided class. THIS is where your answers live.
     */
    fun run(
        messages: List<Sms>,
        extraNames: List<String> = emptyList(),
        payeeRules: Map<String, Cls> = emptyMap(),
    ): EngineResult {
        val skipped = mutableListOf<Pair<Sms, String>>()
        // Sorting by time first matters: account balances below keep the newest reading, and pass
        // B looks for the arriving half in this order.
        val xs = messages.sortedBy { it.time }.mapNotNull { m ->
            Templates.skipReason(m.sender, m.body)?.let { skipped += m to it; return@mapNotNull null }
            val x = Templates.extract(m.sender, m.body)
            if (x == null) { skipped += m to "not a money message"; return@mapNotNull null }
            m to x
        }

        // ===== 1. ACCOUNTS — from the messages themselves =====
        val accts = LinkedHashMap<String, Account>()
        for ((m, x) in xs) {
            val a = accts.getOrPut(x.accountId) {
                Account(x.accountId, x.acctType, x.bank, x.last4, autoName(x))
            }
            a.count++
            if (m.time >= a.lastSeen) {
                a.lastSeen = m.time
                x.balance?.let { a.balance = it }
                x.availLimit?.let { a.availLimit = it }
            }
        }
        // a debit card may belong to a bank we know about
        val banks = accts.values.filter { it.type == AcctType.BANK }
        for (c in accts.values.filter { it.type == AcctType.DEBIT_CARD }) {
            // A card gets a parent only when exactly one bank account of that bank is known. With
            // none or two, it stays unlinked.
            banks.singleOrNull { it.bank == c.bank }?.let { c.parentId = it.id }
        }

        val mine = accts.values.mapNotNull { it.last4 }.toSet()

        // ===== 2. YOUR NAMES — learned from signals only =====
        val names = learnNames(xs, extraNames)

        // ===== 3. TRANSFERS PAIR — same reference, two of your accounts =====
        val partner = HashMap<String, String>()                       // txnId -> txnId
        // References shorter than 10 characters are never paired here.
        xs.filter { it.second.ref != null && it.second.ref!!.length >= 10 }
          .groupBy { it.second.ref }
          .forEach { (_, g) ->
              val o = g.firstOrNull { it.second.out }
              val i = g.firstOrNull { !it.second.out }
              if (o != null && i != null && o.second.accountId != i.second.accountId) {
                  partner[o.first.id] = i.first.id
                  partner[i.first.id] = o.first.id
              }
          }

        // ===== 4. CLASSIFY =====
        val events = ArrayList<Event>()
        val decided = HashMap<String, Pair<Cls, String>>()

        // pass A: signals that need no amount matching
        for ((m, x) in xs) {
            val key = merchantKey(x.payee)
            // An exact key wins. Otherwise the first entry that passes sameMerchant is used, in
            // the map's iteration order.
            val rule = payeeRules[key] ?: payeeRules.entries.firstOrNull { sameMerchant(it.key, key) }?.value

            // The branch order is the priority: your answer beats the template hint, which beats
            // reference pairing, and so on down to the name match.
            when {
                rule != null ->
                    decided[m.id] = rule to "you answered for this payee"
                x.hint != null ->
                    decided[m.id] = x.hint to "message type: ${x.template}"
                partner.containsKey(m.id) ->
                    decided[m.id] = Cls.OWN to "same reference in two of your accounts"
                isMineAccount(mine, key) ->
                    decided[m.id] = Cls.OWN to "paid to your own account number"
                x.note.equals("self", true) ->
                    decided[m.id] = Cls.OWN to "bank marks it as self transfer"
                isMe(names, key) -> decided[m.id] = when {
                        x.acctType == AcctType.POT && x.out -> Cls.POT_OUT
                        x.acctType == AcctType.POT -> Cls.SET_ASIDE
                        else -> Cls.OWN
                    } to "payee is your own name"
            }
        }

        // pass B: equal on both sides — but NEVER against a credit card.
        for ((m, x) in xs.filter { it.second.out && !decided.containsKey(it.first.id) }) {
            // payees containing BANK get the longer pairing window
            val window = if (merchantKey(x.payee).contains("BANK")) PAIR_BANK else PAIR_FAST
            // The arriving half may be up to 60 s earlier than the outgoing one, or up to the
            // window later. For example, with PAIR_FAST a credit at t+9 min matches, but one at
            // t+11 min does not.
            val other = xs.firstOrNull { (m2, x2) ->
                !decided.containsKey(m2.id) &&
                !x2.out && x2.amount == x.amount &&
                x2.accountId != x.accountId &&
                m2.time >= m.time - 60_000 && m2.time - m.time <= window &&
                x2.acctType != AcctType.CREDIT_CARD
            }
            // Both halves are marked decided, so one credit is never paired with two debits.
            if (other != null) {
                decided[m.id] = Cls.OWN to "same amount arrived in another of your accounts"
                decided[other.first.id] = Cls.OWN to "same amount left another of your accounts"
                partner[m.id] = other.first.id
                partner[other.first.id] = m.id
            }
        }

        // pass C: everything else
        for ((m, x) in xs) {
            // Anything not decided in pass A or B falls to defaultClass.
            val (cls, note) = decided[m.id] ?: defaultClass(m, x)
            events += Event(m, x, cls, note, merchantKey(x.payee), display(x.payee),
                            x.accountId, partner[m.id])
        }
        return EngineResult(events, accts.values.toList(), skipped, names)
    }

    /**
     * Keys under 8 characters never count as your name. A prefix in either direction counts, which
     * covers truncated spellings.
     */
    private fun isMe(names: Set<String>, key: String): Boolean =
        key.length >= 8 && names.any { it.startsWith(key) || key.startsWith(it) }

    private fun isMineAccount(mine: Set<String>, key: String): Boolean {
        // payee given as a masked account number: XX<digits>
        val m = Regex("^X+(\\d+)$").find(key.replace(Regex("[^A-Za-z0-9]"), "").uppercase())
            ?: return false
        val n = m.groupValues[1]
        // For example, "XX001234" matches when 1234 is one of your last4 values. Fewer than 4
        // digits never matches.
        return n.length >= 4 && mine.any { n.endsWith(it) }
    }

    // a short all-caps code with at most one vowel
    private fun codeLike(key: String): Boolean {
        // For example, "HDFC" passes, with 4 letters and no vowel. "AMAZON" fails on vowels, and
        // any digit fails.
        if (key.length !in 3..8 || !key.all { it in 'A'..'Z' }) return false
        return key.count { it in "AEIOU" } <= 1
    }

    private fun autoName(x: Extracted): String = when (x.acctType) {
        AcctType.BANK -> "${x.bank} ··${x.last4}"
        AcctType.POT -> "Jupiter pot"
        AcctType.CREDIT_CARD -> "${x.bank} ··${x.last4}"
        AcctType.DEBIT_CARD -> "${x.bank} debit card ··${x.last4}"
        AcctType.WALLET -> x.bank
    }

    private const val PAIR_BANK  = 2 * 86_400_000L   // two days
    private const val PAIR_FAST  =     10 * 60_000L  // ten minutes

    private fun defaultClass(m: Sms, x: Extracted): Pair<Cls, String> {
        val key = merchantKey(x.payee)
        return when {
            // Card-bill and wallet checks come before the direction checks, so they apply to money
            // in as well as out.
            key.startsWith("CRED") && key.let { it == "CRED" || it == "CREDCLUB" || it.startsWith("CREDCLUB") } ||
            key.contains("CREDITCARD") || key.contains("BBPSCARD") ->
                Cls.CARD_BILL to "credit card bill payment"
            key.startsWith("AMAZONPAYB") || key.startsWith("AMAZONPAYL") || key.startsWith("AMICAPAYMENT") || key.contains("UPILITE") ->
                Cls.WALLET to "money loaded into a wallet"
            x.acctType == AcctType.WALLET && !x.out ->
                Cls.WALLET to "wallet top-up"
            !x.out && x.acctType == AcctType.CREDIT_CARD ->
                Cls.REFUND to "credit on a card"
            !x.out && x.acctType == AcctType.POT ->
                Cls.REFUND to "money received in the pot from a shop"
            !x.out && m.body.contains(Regex("(?i)refund|reversal|reversed|cashback")) ->
                Cls.REFUND to "refund"
            !x.out ->
                // money in from someone else — not yours, but also not a spend.
                Cls.INCOME to "money in from someone else"
            // large payment to a thing the app can't name. Could be anything.
            x.out && x.amount >= 1000 && (key.replace(Regex("[^A-Za-z0-9]"), "").uppercase().let { it.matches(Regex("^X+\\d+$")) } || (codeLike(key) && x.amount >= 2000)) ->
                Cls.REVIEW to "large payment to a code or account number the app cannot place"
            // Reached only by outgoing payments not sent to review.
            x.channel == "UPI_P2A" ->
                Cls.PERSON to "UPI payment to a person"
            else ->
                Cls.SPEND to "normal payment"
        }
    }

    // --------------------------------------------------------------------
    // names are learned, never assumed

    /**
     * A name is a name only if something vouched for it.
     *   source A: the bank calls it a self-transfer
     *   source B: it's the other half of a reference that spans two of your accounts
     * Names passed in by hand go through the SAME length gate.
     */
    private fun learnNames(xs: List<Pair<Sms, Extracted>>, extra: List<String>): Set<String> {
        val seed = LinkedHashSet<String>()
        // Hand-given names shorter than 3 are dropped here. All seeds then face the 6-character
        // gate.
        for (raw in extra.map { merchantKey(it) }.filter { it.length >= 3 }) seed += raw
        xs.filter { it.second.note.equals("self", true) }
          .forEach { seed += merchantKey(it.second.payee) }
        xs.filter { it.second.ref != null }.groupBy { it.second.ref }.forEach { (_, g) ->
            val o = g.firstOrNull { it.second.out }
            val i = g.firstOrNull { !it.second.out }
            if (o != null && i != null && o.second.accountId != i.second.accountId) {
                seed += merchantKey(o.second.payee)
                seed += merchantKey(i.second.payee)
            }
        }

        val names = seed.filter { it.length >= 6 }.toMutableSet()

        // The same person can arrive truncated at several lengths. A prefix match
        // covers all of them without blessing anyone else's sequence.

        // expand to every spelling: a person's payee is unstable by design
        for ((_, x) in xs) {
            val k = merchantKey(x.payee)
            // Only keys of 8 or more characters are added. A key added earlier in this loop can
            // admit later ones.
            if (k.length >= 8 && names.any { k.startsWith(it) || it.startsWith(k) && k.length >= 8 })
                names += k
        }
        return names
    }

    private fun display(p: String): String {
        val t = p.replace(Regex("\\s+")," ").trim()
        if (t.isEmpty()) return "Unknown"
        // Mixed-case text is kept as given. All-upper or all-lower text becomes title case, so
        // "CORNER  SHOP" becomes "Corner Shop".
        if (t != t.uppercase() && t != t.lowercase()) return t
        return t.lowercase().split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }
    }

    // ===== totals =====
    fun spent(events: List<Event>) = events.filter { it.cls.counts }.sumOf { it.x.amount } -
                                     events.filter { it.cls == Cls.REFUND }.sumOf { it.x.amount }

    private fun close(a: Double, b: Double) = kotlin.math.abs(a - b) < 0.01
}
