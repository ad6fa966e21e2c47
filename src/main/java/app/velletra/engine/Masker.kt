package app.velletra.engine

/**
 * Mask/unmask of text.
 *
 * Known entities (people, banks, shops, services, account/card numbers) are
 * tokenised, plus structural patterns for what isn't in that list (phone,
 * email, UPI ids, account numbers, long reference numbers). In STRICT mode
 * rupee amounts are rounded as well. Tokens are swapped back by [unmask].
 */
class Masker(val level: MaskLevel, entities: List<Entity>) {

    /**
     * Insertion order keeps pairs() in minting order.
     */
    private val toReal = LinkedHashMap<String, String>()   // token -> real value
    private val toToken = HashMap<String, String>()        // real key -> token
    private val counters = HashMap<String, Int>()          // kind -> count

    // Longest first so a name containing a shorter one still masks whole.
    private val known: List<Entity> =
        entities.map { Entity(it.real.trim(), it.kind) }
            .filter { it.real.length >= 3 && (level == MaskLevel.STRICT || it.kind != "SHOP") }
            .distinctBy { it.real.lowercase() }
            .sortedByDescending { it.real.length }

    /**
     * The lookarounds demand a neighbour that is neither letter nor digit, so "Ram" never matches
     * inside "Ramesh".
     */
    private val knownRx: List<Pair<Entity, Regex>> = known.map { e ->
        e to Regex("(?<![\\p{L}\\d])" + Regex.escape(e.real) + "(?![\\p{L}\\d])",
            RegexOption.IGNORE_CASE)
    }

    /** Live token→real pairs minted so far. */
    fun pairs(): List<MaskPair> = toReal.map { (t, real) ->
        MaskPair(kind = t.removePrefix("[").substringBefore('_').substringBefore(']'),
            real = real, token = t)
    }

    /** Tokens minted so far this session — a cheap "N hidden" counter. */
    val hidden: Int get() = toReal.size

    private fun token(kind: String, real: String): String {
        // All ME values share one key, so they get the single [ME] token, and unmask restores only
        // the first real value seen.
        val key = if (kind == "ME") "ME" else "$kind|${real.lowercase()}"
        // Keys are lowercased, so case variants reuse one token and unmask returns the first-seen
        // casing.
        toToken[key]?.let { return it }
        val n = (counters[kind] ?: 0) + 1
        counters[kind] = n
        val t = when (kind) {
            "ME" -> "[ME]"
            "ACCOUNT", "CARD" -> "[${kind}_${letters(n)}]"
            else -> "[${kind}_$n]"
        }
        toToken[key] = t
        toReal[t] = real
        return t
    }

    private fun letters(n: Int): String {
        val sb = StringBuilder(); var x = n
        // Bijective base 26 with no zero digit: 1 -> A, 26 -> Z, 27 -> AA, 28 -> AB.
        while (x > 0) { x -= 1; sb.insert(0, ('A' + x % 26)); x /= 26 }
        return sb.toString()
    }

    /** Replace everything identifying with tokens. No-op when masking is OFF. */
    fun mask(text: String): String {
        // OFF mints no tokens, so pairs() stays empty and unmask changes nothing.
        if (level == MaskLevel.OFF || text.isEmpty()) return text
        var s = text
        // Named entities first — replace verbatim if present.
        for ((e, rx) in knownRx) s = rx.replace(s) { token(e.kind, it.value) }
        // Then the structural patterns; each mints its token into the live pair map.
        s = EMAIL.replace(s) { token("EMAIL", it.value) }
        s = UPI.replace(s) { token("UPI", it.value) }
        // Must run before LONG, which would otherwise take a ten-digit mobile number as a REF.
        s = PHONE.replace(s) { token("PHONE", it.value) }
        s = ACCT.replace(s) { token("ACCOUNT", it.value) }
        s = LONG.replace(s) { token("REF", it.value) }
        if (level == MaskLevel.STRICT) {
            // Amounts are rounded, not tokenised, so unmask cannot restore them; 1234.5 becomes
            // 1200.
            s = RUPEES.replace(s) { m ->
                val n = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return@replace m.value
                "about \u20b9${fmt(round(n))}"
            }
            // JSON amounts become whole numbers: 99.6 gives 100, 156 gives 160.
            s = JSON_AMOUNT.replace(s) { m ->
                val n = m.groupValues[2].toDoubleOrNull() ?: return@replace m.value
                "\"${m.groupValues[1]}\":${round(n).toLong()}"
            }
        }
        return s
    }

    /** Swap tokens back in the model's reply, for display to the real user. */
    fun unmask(text: String): String {
        var s = text
        for ((t, real) in toReal.entries.sortedByDescending { it.key.length }) s = s.replace(t, real)
        return s
    }

    companion object {
        private val EMAIL = Regex("[\\w.+\\-]+@[\\w\\-]+\\.[\\w.\\-]+")
        // A UPI id; the domain is letters-only so sentence punctuation
        // ("someone@upi.Kindly") can't merge into it.
        private val UPI = Regex("(?<![\\w.\\-])[\\w.\\-]{2,}@[A-Za-z]{2,}\\b(?![.\\-])")
        private val PHONE = Regex("(?<![\\w])(?:\\+?91[\\s-]?)?[6-9]\\d{9}(?!\\d)")
        private val ACCT = Regex("(?i)(?:[xX*•·]{2,}\\s?\\d{3,6}|(?:ending(?:\\s+with)?|a/c(?:\\s+no\\.?)?)\\s*[xX*]*\\d{3,6})\\b")
        private val LONG = Regex("(?<![\\d.,\\-])\\d{8,}(?![\\d])")
        private val RUPEES = Regex("\u20b9\\s?(\\d[\\d,]*(?:\\.\\d+)?)")
        private val JSON_AMOUNT = Regex(
            "\"(amount|total|spent|net|refunds|balance|yearly_cost|refund|matched_purchase|" +
            "total_due|minimum_due|spent_so_far|projected_month_end|projected_vs_limit|" +
            "safe_per_day_from_now|would_save|spent_on_tag|on_cards_this_month_to_pay_later|" +
            "allowed_today|spent_today)\":(-?\\d+(?:\\.\\d+)?)"
        )

        /** 'Round' coarse in STRICT mode: nearest 100 from 1k, nearest 10 from 100. */
        fun round(v: Double): Double = when {
            // Math.round takes halves upward: 1250 becomes 1300 but -1250 becomes -1200.
            kotlin.math.abs(v) >= 1000 -> (Math.round(v / 100) * 100.0)
            kotlin.math.abs(v) >= 100 -> (Math.round(v / 10) * 10.0)
            else -> Math.round(v).toDouble()
        }

        private fun fmt(v: Double): String = rupees(v).removePrefix("\u20b9")
    }
}
