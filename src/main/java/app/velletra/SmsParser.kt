/*
 * Turns an SMS sender and body into a Parsed ledger entry, or returns null when the message is
 * filtered out or has no amount or direction keyword. parse works in a fixed order: sender and
 * skip-word filters, amount, debit or credit, payee, bank, bucket overrides, then the last four
 * digits. Every regex and word list is an immutable constant on the object. tidy normalises
 * whichever merchant text is picked.
 */
package app.velletra

/** Best-effort bank SMS parser. Unrecognised formats are ignored. */
object SmsParser {
    /**
     * Group 1 is the number after a rupee marker. Commas are stripped later, so "Rs.1,250.50"
     * parses to 1250.5.
     */
    private val amountRe = Regex("""(?i)(?:rs\.?|inr|₹)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""")
    private val debitWords = listOf(
        "debited", "spent", "paid", "sent ", "purchase", "withdrawn",
        "payment of", "txn of", "transferred"
    )
    private val creditWords = listOf("credited", "refund", "received", "deposited", "reversed")
    // OTPs, promotions, offers and bill reminders are never real ledger events.
    private val skipWords = listOf(
        "otp", "one time password", "verification code",
        "minimum amount due", "total amount due", "bill generated", "statement",
        "pre-approved", "pre approved", "offer", "emi on", "request received",
        "mandate", "has been blocked", "about to expire", "has expired",
        "recharge now", "recharge with", "will be debited", "pay later bill",
        "unlock", "get up to", "fast lane", "just rs",
        "received payment", "payment received", "credit card bill", "autopay"
    )
    /**
     * Matches senders of the form two letters, a dash, anything, then "-P". Such messages are
     * dropped before the body is read.
     */
    private val promoSender = Regex("""(?i)^[A-Z]{2}-.+-P$""")
    /**
     * Captures the text after the third slash of a UPI reference, stopping before "Not you", " SMS
     * " or the end of the body.
     */
    private val upiRe = Regex("""(?i)UPI/[A-Za-z]+/\d+/(.+?)(?=\s+Not you|\s+SMS\s|$)""")
    private val brands = listOf(
        "ajio" to "Ajio", "amazon" to "Amazon", "apay" to "Amazon Pay",
        "flipkart" to "Flipkart", "myntra" to "Myntra", "swiggy" to "Swiggy", "zomato" to "Zomato"
    )
    private val atRe =
        Regex("""(?i)\bat\s+([A-Za-z0-9&.'*_\- ]{2,40}?)(?=\s+on\b|\s+via\b|\s+ref\b|\s+avl\b|\.|,|;|$)""")
    private val toRe = Regex(
        """(?i)\bto\s+(?:vpa\s+)?([A-Za-z0-9&.'_@\- ]{2,40}?)(?=\s+(?:via|on|ref|upi|using)\b|\.\s|,|;|$)"""
    )
    private val towardsRe = Regex(
        """(?i)\btowards\s+([A-Za-z0-9&. ]{2,30}?)(?=\s+refund|\.|,|$)"""
    )
    private val fromRe =
        Regex("""(?i)\bfrom\s+(?:vpa\s+)?([A-Za-z0-9&.'_@\- ]{2,40}?)(?=\s+(?:via|on|ref|upi)\b|\.\s|,|;|$)""")
    /**
     * Group 1 is the four digits that follow a mask such as xx or **, the word "ending", or a card
     * or account label.
     */
    private val last4Re =
        Regex("""(?i)(?:x{2,}|\*{2,}|ending\s*|card\s*(?:no\.?)?\s*[x*]*|a/c\s*(?:no\.?)?\s*[x*]*)\s*(\d{4})\b""")

    fun parse(sender: String, body: String): Parsed? {
        val low = body.lowercase()
        if (promoSender.matches(sender)) return null
        if (skipWords.any { low.contains(it) }) return null
        val amount = amountRe.find(body)?.groupValues?.get(1)
            ?.replace(",", "")?.toDoubleOrNull() ?: return null
        if (amount <= 0) return null
        // Each direction keeps the earliest index of any of its words. The direction found first
        // wins, so "credited back, was debited" is a credit.
        val debitIdx = debitWords.map { low.indexOf(it) }.filter { it >= 0 }.minOrNull()
        val creditIdx = creditWords.map { low.indexOf(it) }.filter { it >= 0 }.minOrNull()
        if (debitIdx == null && creditIdx == null) return null
        val kind = when {
            debitIdx == null -> Kind.CREDIT
            creditIdx == null -> Kind.DEBIT
            creditIdx < debitIdx -> Kind.CREDIT
            else -> Kind.DEBIT
        }
        // The first non-null match is kept. Debits try the UPI reference, then "at", then "to".
        // Credits try "towards", then "from".
        val payee = when (kind) {
            Kind.DEBIT -> upiRe.find(body)?.groupValues?.get(1)
                ?: atRe.find(body)?.groupValues?.get(1)
                ?: toRe.find(body)?.groupValues?.get(1)
            else -> towardsRe.find(body)?.groupValues?.get(1)
                ?: fromRe.find(body)?.groupValues?.get(1)
        }
        // Falls back to "towards", then the first brand found as a substring in list order, then
        // "Unknown".
        val rawMerchant = payee
            ?: towardsRe.find(body)?.groupValues?.get(1)
            ?: brands.firstOrNull { low.contains(it.first) }?.second
            ?: "Unknown"
        // "apay balance" overrides any payee found above.
        val pickedMerchant = if (low.contains("apay balance")) "Amazon Pay" else rawMerchant
        val merchant = tidy(pickedMerchant)
        // Checked in order, so a body that mentions both SBI and HDFC is labelled SBI. Otherwise
        // the raw sender is used.
        val bankName = when {
            low.contains("sbi") -> "SBI"
            low.contains("federal") -> "Federal"
            low.contains("axis") -> "Axis"
            low.contains("jupiter") || low.contains("edgefin") -> "Jupiter"
            low.contains("hdfc") -> "HDFC"
            low.contains("icici") -> "ICICI"
            else -> sender
        }
        // UPI Lite wallet top-up
        var finalMerchant = merchant
        var bucket: String? = null
        if (low.contains("upi lite") &&
            listOf("add", "top", "load", "transfer").any { low.contains(it) }
        ) {
            bucket = "UPI_LITE"
            finalMerchant = "UPI Lite top-up"
        }
        // Money moved into a Jupiter pot
        if (low.contains("jupiter") && low.contains("pot") &&
            !low.contains("debited for")
        ) {
            if (listOf("moved to", "added to", "deposited", "saved to", "transferred to", "credited")
                    .any { low.contains(it) }
            ) {
                bucket = "JUPITER"
                finalMerchant = "Jupiter pot"
            }
        }
        return Parsed(
            amount, kind, finalMerchant,
            last4Re.find(body)?.groupValues?.get(1),
            bankName, bucket
        )
    }

    private fun tidy(s: String): String {
        // Collapses whitespace, trims, strips trailing dots, commas and dashes, then capitalises
        // each word: "  AMAZON  pay. " becomes "Amazon Pay".
        val t = s.replace(Regex("""\s+"""), " ").trim().trimEnd('.', ',', '-')
        if (t.isEmpty()) return "Unknown"
        return t.lowercase().split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }
    }
}
