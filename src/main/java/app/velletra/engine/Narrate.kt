/*
 * Turns a free-text note about group spending into Heard records. parse cuts the text into
 * fragments at SPLIT separators and hands each one to one. one keeps a fragment only if amount
 * finds a number in it, then works on a lowercased, space-padded copy. From that copy it decides
 * whether the fragment funds the pool or is paid from it, finds the payer through resolve, and
 * picks the sharing members. It builds the title with tidy and the category with tagFor; the
 * object keeps no state between calls.
 */
package app.velletra.engine

/**
 * Offline parser for plain-English group events: one string → one or more
 * Heards.
 *  - several events per entry, separated by "then" / "also" / "." / ";" / lines
 *  - who paid (someone else or the pool), who split with whom, personal rows
 *  - "pool paid …" charges the POOL; "Raju added … to the pool" funds it
 *  - Indian amounts: 1,300 · 1.3k · 12.50 · rs 300 · 2 thousand
 * Best-effort by design.
 */
object Narrate {

    /**
     * The pattern `\.(?!\d)` splits on a period only when no digit follows, so "12.50" stays whole
     * while "dinner 300. cab 200" becomes two fragments.
     */
    private val SPLIT = Regex("""\b(?:then|also|after that|and after that|next)\b|\.(?!\d)|[;\n]""")
    /**
     * Group 1 holds the integer part, either comma-grouped like "1,300" or "1,00,000" or plain
     * digits. Group 2 holds up to two decimals and group 3 an optional multiplier word; the
     * currency prefix and suffix are matched only so they are consumed.
     */
    private val AMOUNT = Regex(
        """(?:₹|rs\.?|inr)?\s*(\d{1,3}(?:,\d{2,3})+|\d+)(?:\.(\d{1,2}))?\s*(k|thousand|hazaar|hazar|hundred|sau|lakh)?\b(?:\s*(?:rupees|rupaye|rs|bucks))?""",
        RegexOption.IGNORE_CASE
    )
    /**
     * These words are removed from titles by tidy.
     */
    private val FILL = setOf(
        "i", "me", "we", "us", "paid", "pay", "spent", "spend", "for", "on", "the", "a", "an",
        "by", "from", "pool", "split", "with", "between", "among", "and", "to", "added", "put",
        "gave", "rupees", "rs", "of", "at", "in", "into", "was", "is", "it", "my", "our", "all",
        "everyone", "everybody", "only", "bucks", "just"
    )

    // First match wins, so order matters
    private val TAGS = listOf(
        "Food" to listOf("dinner", "lunch", "breakfast", "food", "snack", "snacks", "chai", "tea",
            "coffee", "drinks", "beer", "restaurant", "cafe", "dhaba", "pizza", "biryani", "maggi",
            "ice cream", "water", "juice", "zomato", "swiggy", "shack", "kitchen", "bar", "bakery",
            "sweets", "canteen", "bhojanalaya", "mess", "thali", "dosa", "chaat"),
        "Travel" to listOf("cab", "taxi", "uber", "ola", "rapido", "auto", "bus", "train", "flight",
            "ticket", "tickets", "petrol", "diesel", "fuel", "toll", "parking", "metro", "bike",
            "scooty", "rental", "ferry", "boat"),
        "Stay" to listOf("hotel", "stay", "room", "hostel", "airbnb", "homestay", "resort", "villa",
            "camp", "tent"),
        "Fun" to listOf("entry", "trek", "party", "club", "movie", "show", "activity", "rafting",
            "paragliding", "scuba", "museum", "game", "cruise"),
        "Shopping" to listOf("shopping", "gift", "gifts", "souvenir", "clothes", "market", "shop"),
    )

    fun tagFor(text: String): String {
        // Padding with spaces lets whole-word checks match at both ends, so " cab 300 " contains "
        // cab " and gives Travel, while "cable" does not match.
        val t = " ${text.lowercase()} "
        return TAGS.firstOrNull { (_, words) ->
            words.any { t.contains(" $it ") || t.contains(" ${it}s ") }
        }?.first ?: "Other"
    }

    /** Indian-style amount from text — lakh/thousand/hundred and k handled. */
    fun amount(text: String): Double? {
        // Only the first number in the text is used, so in "rs 1.3k" the groups are "1", "3" and
        // "k".
        val m = AMOUNT.findAll(text).firstOrNull { it.groupValues[1].isNotEmpty() } ?: return null
        // "1,300" becomes "1300", and "12.50" becomes "12" plus ".50".
        val n = m.groupValues[1].replace(",", "") +
            (if (m.groupValues[2].isNotEmpty()) "." + m.groupValues[2] else "")
        val value = n.toDoubleOrNull() ?: return null
        // Lowercasing is needed because the regex matched case-insensitively; "1.3k" gives 1.3 ×
        // 1000 = 1300, and "2 lakh" gives 200000.
        val mult = when (m.groupValues[3].lowercase()) {
            "lakh" -> 100000.0
            "thousand", "hazaar", "hazar", "k" -> 1000.0
            "hundred", "sau" -> 100.0
            else -> 1.0
        }
        return value * mult
    }

    /**
     * - members: (id, name) pairs of the people in the group
     * - meId: the logged-in user's member id ("me" resolves to them)
     * - hasPool: whether the group has a POOL bucket
     */
    fun parse(
        text: String,
        members: List<Pair<String, String>>,
        meId: String,
        hasPool: Boolean = false
    ): List<Heard> =
        SPLIT.split(text).map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { one(it, members, meId, hasPool) }

    private fun one(
        s: String,
        members: List<Pair<String, String>>,
        meId: String,
        hasPool: Boolean
    ): Heard? {
        // Fragments with no amount return null, so parse drops them without notice.
        val amt = amount(s) ?: return null
        // Commas, "!" and "?" become spaces, runs of whitespace collapse, and both ends get a
        // space so patterns like " by (\w+) " also match at the edges; the amount was already read
        // from the raw s.
        val low = (" " + s.lowercase().replace(Regex("[,!?]"), " ")
            .replace(Regex("\\s+"), " ") + " ")

        // ── pool-related ──
        val isPool = Regex(""" (added|add|put|gave|give|contributed|deposited|sent|transferred|chipped in) .*\b(pool|kitty|fund)\b""").containsMatchIn(low) ||
            (Regex(""" (to|into|in) the (pool|kitty|fund) """).containsMatchIn(low) &&
                !Regex(""" from the (pool|kitty|fund) """).containsMatchIn(low))
        // A fragment counts as funding when a giving verb comes before pool/kitty/fund, or when it
        // says "to/into/in the pool" without "from the pool"; if both flags are set, isPool wins
        // below.
        val fromPool = Regex(""" (from|out of|using) (the )?(pool|kitty|fund) | (pool|kitty|fund) paid """).containsMatchIn(low)

        // ── payer ──
        val payerByWord = Regex(""" paid by (\w+) | by (\w+) """).find(low)?.groupValues
            ?.drop(1)?.firstOrNull { it.isNotEmpty() }
            ?.let { resolve(it, members, meId) }
        // For "raju paid 500 for cab", "raju" is resolved to that member's id; a name that matches
        // no member gives null.
        val payerSubject = Regex("""^ (\w+) (paid|spent|added|add|put|gave|give|contributed|deposited|sent|transferred|chipped|bought|got) """)
            .find(low)?.groupValues?.get(1)
            ?.let { resolve(it, members, meId) }
        // For funding, the one who added the money comes before "by X"; for spending, "paid by X"
        // comes before the sentence subject; the logged-in user is the fallback.
        val payer = when {
            isPool -> payerSubject ?: payerByWord ?: meId
            fromPool -> Groups.POOL
            else -> payerByWord ?: payerSubject ?: meId
        }

        // ── split among ──
        val allIds = members.map { it.first }
        // " split with <names>" / " split between <names>"
        val withPart = Regex(""" (?:split|divide|shared?)?\s*(?:with|between|among|amongst|for) (.+)$""")
            .find(low)?.groupValues?.get(1) ?: ""
        // A member counts as named when their first name appears in the sentence and also after
        // the with/between/for word, and they are not the logged-in user.
        val namedIds = members.filter { (id, name) ->
            id != meId && said(low, name) &&
                " $withPart ".contains(" " + name.lowercase().split(" ").first() + " ")
        }.map { it.first }
        val meIncluded =
            Regex("""(^|\s)(me|myself|us)(\s|$)""").containsMatchIn(withPart)
        // Cases are checked in order, so a separate word like "all" anywhere in the fragment
        // overrides named people, and "personal" applies only when nobody is named.
        val chosen: List<String> = when {
            isPool -> emptyList() // pool fundings are split among nobody
            Regex(""" (everyone|everybody|all of us|all) """).containsMatchIn(low) -> allIds
            Regex(""" (only me|just me|for me|my own|personal) """).containsMatchIn(low) &&
                namedIds.isEmpty() -> listOf(meId)
            namedIds.isNotEmpty() -> {
                // The logged-in user joins when they wrote me, myself or us, or when they paid and
                // wrote "split with".
                var l = (namedIds + (if (meIncluded ||
                    (Regex(""" split with """).containsMatchIn(low) && payer == meId)) listOf(meId) else emptyList()))
                    .distinct()
                // "X paid …, split with Y" includes X
                if (Regex(""" split with """).containsMatchIn(low) && payer != Groups.POOL && payer !in l) {
                    // For "Raju paid 900 split with Anu", the list [Anu] becomes [Anu, Raju], and
                    // the filter below then puts it back in member order.
                    l = l + payer
                }
                l
            }
            else -> allIds // nobody named → group split
        }
        // keep member order
        val among = allIds.filter { it in chosen }

        // ── title ──
        val names = members.flatMap { it.second.lowercase().split(" ") }.toSet()
        // The lazy capture stops before the first keyword, so " 300 for pizza at dhaba split with
        // anu " gives "pizza at dhaba", which tidy turns into "Pizza dhaba".
        val forPart = Regex(""" (?:for|on) (.+?)(?: split| with| between| among| paid| by| from| using|$)""")
            .find(low)?.groupValues?.get(1)
        // Without a for/on phrase the whole sentence is tidied; an empty result falls back to a
        // default title.
        val title = tidy(forPart ?: low, names)
            .ifBlank { if (isPool) "Into the pool" else "Expense" }

        // For pool records the title and tag are fixed; otherwise the tag is taken from the whole
        // sentence, not just the title.
        return Heard(
            pool = isPool,
            amount = amt,
            payer = payer,
            among = among,
            title = if (isPool) "Into the pool" else title,
            tag = if (isPool) "Pool" else tagFor(low),
            said = s
        )
    }

    // Up to five meaningful words (no amounts, filler words or member names), first letter capitalised
    private fun tidy(s: String, names: Set<String>): String {
        // Splitting is on single spaces, and only words with a letter survive, so numbers such as
        // "300" are dropped; at most five words are kept.
        val word = AMOUNT.replace(s, " ").split(" ").map { it.trim() }
            .filter { it.isNotEmpty() && it !in FILL && it !in names && it.any { c -> c.isLetter() } }
            .take(5).joinToString(" ")
        return word.replaceFirstChar { it.uppercase() }
    }

    private fun said(low: String, name: String): Boolean {
        val first = name.lowercase().split(" ").first()
        // A one-letter first name never counts as mentioned.
        return first.length >= 2 && low.contains(" $first ")
    }

    /**
     * "me", "i" and "myself" map to meId; any other word maps to the first member whose lowercased
     * first name equals it, so with duplicate first names the earlier member wins.
     */
    private fun resolve(
        word: String,
        members: List<Pair<String, String>>,
        meId: String
    ): String? = when (word) {
        "me", "i", "myself" -> meId
        else -> members.firstOrNull {
            it.second.lowercase().split(" ").first() == word
        }?.first
    }
}
