/*
 * Guesses a bill's total, shop name and date from free-form receipt text. read splits the text
 * into trimmed, non-empty lines and tries the BEST patterns in order, falling back to the largest
 * plausible number on lines without ID keywords. It then picks a shop name from the first six
 * lines and takes the first date-shaped text. nums removes dates before pulling numbers, so every
 * amount search shares that parser.
 */
package app.velletra.engine

object BillText {
    /**
     * Accepts comma-grouped numbers (Indian or western) or plain numbers of up to six digits, with
     * one or two decimals; "1,25,000.5" reads as 125000.5, and the lookarounds stop a match inside
     * a longer number.
     */
    private val NUM = Regex("""(?<![\d.,])(\d{1,3}(?:,\d{2,3})+|\d{1,6})(?:\.(\d{1,2}))?(?![\d])""")
    private val DATE = Regex("""\b(\d{1,2})[/.\-](\d{1,2})[/.\-](\d{2,4})\b""")
    /**
     * Specific payable phrases come first, then a bare "total" that is not a subtotal or a qty,
     * tax or discount total.
     */
    private val BEST = listOf(
        Regex("""grand\s*total|total\s*payable|net\s*payable|amount\s*payable|net\s*amount|bill\s*amount|total\s*amount|amount\s*due|to\s*pay|total\s*due""", RegexOption.IGNORE_CASE),
        Regex("""(?<!sub)(?<!sub )total(?!\s*(qty|quantity|items?|tax|gst|disc))""", RegexOption.IGNORE_CASE),
    )
    private val NOT_SHOP = Regex("""tax\s*invoice|invoice|bill|receipt|gstin|gst|phone|ph\.|mob|tel|date|time|table|order|kot|cashier|welcome|thank|fssai|address|^\W*$""", RegexOption.IGNORE_CASE)

    // Numbers on a line, but not ones that are part of a date like 02/07/2026.
    private fun nums(line: String): List<Double> =
        DATE.replace(line, " ").let { clean ->
            NUM.findAll(clean).mapNotNull {
                (it.groupValues[1].replace(",", "") + (if (it.groupValues[2].isNotEmpty()) "." + it.groupValues[2] else "")).toDoubleOrNull()
            }.toList()
        }

    fun read(text: String): BillGuess {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        var total: Double? = null
        for (rx in BEST) {
            val idx = lines.indices.filter { rx.containsMatchIn(lines[it]) }
            // A labelled line without a number takes its amounts from the next line, so "Grand
            // Total" followed by "450.00" gives 450.0.
            val found = idx.flatMap { i -> nums(lines[i]).ifEmpty { lines.getOrNull(i + 1)?.let { nums(it) } ?: emptyList() } }
                .filter { it >= 1.0 }
            if (found.isNotEmpty()) {
                total = found.max()   // biggest labelled amount
                break
            }
        }
        // last resort: max plausible number on a non-ID line
        if (total == null) {
            // Skips ID or contact lines so phone and bill numbers are not taken as the total.
            total = lines.flatMap { l -> if (Regex("""(?i)gstin|phone|mob|tel|fssai|bill\s*no|invoice\s*no""").containsMatchIn(l)) emptyList() else nums(l) }
                .filter { it in 1.0..500000.0 }.maxOrNull()
        }
        // The shop is the first of the top six lines with at least three letters, no excluded
        // keyword and no number.
        val shopLine = lines.take(6).firstOrNull { l -> l.count { it.isLetter() } >= 3 && !NOT_SHOP.containsMatchIn(l) && nums(l).isEmpty() }
        val shop = shopLine?.let { raw ->
            var t = Regex("\\s+").replace(raw, " ").trim()
            // An all-caps name becomes title case, e.g. "CAFE  ROYAL" becomes "Cafe Royal".
            if (t == t.uppercase()) t = t.lowercase().split(" ").joinToString(" ") { w -> if (w.isEmpty()) w else w[0].uppercase() + w.substring(1) }
            t
        } ?: ""
        // The date is the raw matched text, unparsed, or null if none.
        val date = DATE.find(text)?.value
        return BillGuess(total, shop.take(40), date)
    }
}
