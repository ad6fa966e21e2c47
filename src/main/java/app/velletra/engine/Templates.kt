/*
 * Turns the text of bank, card and wallet SMS messages into Extracted records. extract collapses
 * the body's whitespace, then tries a fixed sequence of regex templates, and the first one that
 * matches decides the result. If none match, it falls back to SmsParser.parse. skipReason is a
 * separate filter that callers can use to reject promotional or non-transaction messages. The
 * object holds no mutable state, so its regexes are compiled once and shared across calls.
 */
package app.velletra.engine

import app.velletra.Kind
import app.velletra.SmsParser

object Templates {
    private fun num(s: String) = s.replace(",", "").trimEnd('.').toDouble()

    /**
     * Collapses every run of whitespace, including newlines, into one space. This lets templates
     * written with single spaces match messages that arrive wrapped over several lines.
     */
    fun norm(body: String) = body.replace(Regex("\\s+"), " ").trim()

    /**
     * Matches the whole sender, such as "AB-SHOPNAME-P". The (?i) flag also lets the [A-Z]{2}
     * prefix match lowercase letters.
     */
    private val promo = Regex("""(?i)^[A-Z]{2}-.+-P$""")
    /**
     * Each entry is tested as a substring of the lowercased body, so entries must stay lowercase.
     * A short entry such as "otp" or "offer" also fires inside longer words.
     */
    private val skip = listOf(
        "otp","one time password","verification code","minimum amount due",
        "total amount due","bill generated","statement","pre-approved","pre approved",
        "offer","emi on","request received","mandate","has been blocked",
        "about to expire","has expired","recharge now","recharge with",
        "will be debited","pay later bill","unlock","get up to","fast lane","just rs",
        "received payment","payment received","autopay",
        "application","has been initiated","is due","due date","has failed","unsuccessful","payment failed",
    )

    /**
     * The sender check runs first. Otherwise the first listed phrase found in the body is
     * reported; for example, "Your OTP is 1234" gives contains "otp". A null result means the
     * message is not skipped.
     */
    fun skipReason(sender: String, body: String): String? {
        if (promo.matches(sender)) return "promotional sender"
        val l = body.lowercase()
        skip.firstOrNull { it in l }?.let { return "contains \"$it\"" }
        return null
    }

    // ── named regexes ─────────────────────────────────────────
    private val fedDebit  = Regex("""^Debited Rs ([\d,.]+) from a/c X+(\d+) on \S+ \S+ via (UPI|IMPS|NEFT) to (.+?)\.\s?Ref\.? ?(\d+)\.\s?Bal Rs ([\d,.]+)""")
    /**
     * Group 2 is the word just before "Txn". It is uppercased and used as the channel.
     */
    private val fedCard   = Regex("""^Rs\.?\s?([\d,.]+) debited by (\w+) Txn using your card X+(\d+) at (.+?) on \S+ .*?BAL-Rs\.?([\d,.]+)""")
    private val axDebit   = Regex("""^INR ([\d,.]+) debited A/c no\. X+(\d+) \S+ \S+ UPI/(P2M|P2A)/(\d+)/(.+?) Not you\?""")
    /**
     * The optional trailing groups come back as empty strings from destructured when absent, which
     * is why the caller converts a blank thirdRef to null.
     */
    private val axCredit  = Regex("""^INR ([\d,.]+) credited A/c no\. X+(\d+) .*?UPI/(P2[AM])/(\d+)/(.+?)(?:/(\w+))?(?:/(.+?))? - Axis Bank""")
    private val axCreditOther = Regex("""^INR ([\d,.]+) credited to Axis Bank A/c X+(\d+) .*?Ref: (.+?)\.\s?View""")
    private val axCard    = Regex("""^Spent INR ([\d,.]+) (?:using )?Axis Bank (?:Credit )?Card no\. X+(\d+) .*?IST (?:at )?(.+?)\.? Avl [Ll]imit: INR ([\d,.]+)""")
    /**
     * Group 4, the date, is captured but discarded by the caller. Group 5 is empty unless the "via
     * UPI (Ref No. …)" clause is present.
     */
    private val sbiSpend  = Regex("""^Rs\.([\d,.]+) spent on your SBI Credit Card ending(?: with)? (\d{4}) at (.+?) on (\d[\d/-]+)(?: via UPI \(Ref No\. (\d+)\))?\.? Trxn""")
    private val sbiCash   = Regex("""Cashback of Rs\.([\d,.]+) has been received on your SBI Credit Card X+(\d{4}) from (.+?) on """)
    /**
     * This pattern is loose and case-insensitive. It is only tried behind the "SBI Credit Card"
     * check in extract.
     */
    private val sbiPay    = Regex("""(?i)payment of (?:rs\.?|inr) ?([\d,.]+).*received.*card.*?(\d{4})""")
    private val jupDebit  = Regex("""debited for INR ([\d,.]+) on \S+ \S+ towards (.+?) ?\. Transaction Ref: (\d+)""")
    private val jupCredit = Regex("""received INR ([\d,.]+) in your Jupiter Account \(Pots\) from (.+?) on \S+ \S+ ?\. Transaction Ref: (\d+)""")
    private val apay      = Regex("""^Payment of Rs ([\d,.]+) using Apay balance is successful at (.+?)\. Updated balance is Rs ([\d,.]+)""")
    private val fedAtm    = Regex("""^Dear Customer, ?Rs\.?([\d,.]+) debited from your A/c XX(\d+) via .*?ATM on .*?BAL-Rs\.?([\d,.]+)""")
    private val fedCredit = Regex("""^Rs\.? ?([\d,.]+) credited to your A/c XX(\d+) via (IMPS|UPI|NEFT) on .*?Bal:Rs ?([\d,.]+)""")
    /**
     * fedCredit has no reference group, so the reference is looked up separately in the same body.
     */
    private val refNo     = Regex("""Ref no (\d+)""")
    private val rwalletDebit = Regex("""^Rs\.?([\d,.]+) debited from your RWallet Account .*?Available Balance Rs\.?([\d,.]+)""")
    private val rwallet   = Regex("""^Rs\.?([\d,.]+) credited to your RWallet Account .*?Balance is Rs\.?([\d,.]+)""")

    /**
     * Strips one leading gateway prefix such as "PAY*", then trims and drops trailing dots, commas
     * and hyphens. For example, "PAY*Shop Name.," becomes "Shop Name".
     */
    private fun clean(p: String): String = p.replace(Regex("^(PTM|PAY|RAZ|CF|BILLDESK|PYU)\\*", RegexOption.IGNORE_CASE), "").trim().trimEnd('.', ',', '-')

    /**
     * Order matters because the first match returns. Templates use find, so patterns anchored with
     * ^ must match from the start of the normalized body, while unanchored ones can match anywhere
     * in it.
     */
    fun extract(sender: String, body: String): Extracted? {
        val b = norm(body)

        fedDebit.find(b)?.let { m ->
            val (amt, last4, ch, payee, ref, bal) = m.destructured
            // The second argument is true for money leaving the account and false for money coming
            // in.
            return Extracted(num(amt), true, "bank-federal-$last4", AcctType.BANK, "Federal", last4,
                payee.trim(), ch, ref, num(bal), template = "federal.account.debit")
        }
        fedCard.find(b)?.let { m ->
            val (amt, kind, last4, payee, bal) = m.destructured
            return Extracted(num(amt), true, "dcard-federal-$last4", AcctType.DEBIT_CARD, "Federal", last4,
                clean(payee), kind.uppercase(), null, num(bal), template = "federal.card.debit")
        }
        fedAtm.find(b)?.let { m ->
            val (amt, last4, bal) = m.destructured
            return Extracted(num(amt), true, "bank-federal-$last4", AcctType.BANK, "Federal", last4,
                "ATM cash withdrawal", "ATM", null, num(bal), template = "federal.account.atm")
        }
        fedCredit.find(b)?.let { m ->
            val (amt, last4, ch, bal) = m.destructured
            // This stays null when the message has no "Ref no".
            val ref = refNo.find(b)?.groupValues?.get(1)
            return Extracted(num(amt), false, "bank-federal-$last4", AcctType.BANK, "Federal", last4,
                "$ch credit", ch, ref, num(bal), template = "federal.account.credit")
        }
        rwalletDebit.find(b)?.let { m ->
            val (amt, bal) = m.destructured
            return Extracted(num(amt), true, "wallet-rwallet", AcctType.WALLET, "Railway wallet", null,
                "Indian Railways", "WALLET", null, num(bal), template = "wallet.rwallet.debit")
        }

        axDebit.find(b)?.let { m ->
            val (amt, last4, ch, ref, payee) = m.destructured
            // The channel combines the UPI type, for example "UPI_P2M". No balance is passed.
            return Extracted(num(amt), true, "bank-axis-$last4", AcctType.BANK, "Axis", last4,
                clean(payee), "UPI_$ch", ref, template = "axis.account.debit")
        }
        axCredit.find(b)?.let { m ->
            val (amt, last4, ch, ref, where, _, thirdRef) = m.destructured
            return Extracted(num(amt), false, "bank-axis-$last4", AcctType.BANK, "Axis", last4,
                clean(where), "UPI_$ch", ref, template = "axis.account.credit.upi", note = thirdRef.ifBlank { null })
        }
        axCreditOther.find(b)?.let { m ->
            val (amt, last4, what) = m.destructured
            return Extracted(num(amt), false, "bank-axis-$last4", AcctType.BANK, "Axis", last4,
                what.replace(Regex("-NT\\d+$"), "").trim(), "BANK_CREDIT", null, template = "axis.account.credit.other")
        }
        axCard.find(b)?.let { m ->
            val (amt, last4, payee, avail) = m.destructured
            // Card spends report the available limit through availLimit rather than through the
            // balance position.
            return Extracted(num(amt), true, "card-axis-$last4", AcctType.CREDIT_CARD, "Axis", last4,
                clean(payee), "CARD", null, availLimit = num(avail), template = "axis.card.spend")
        }

        sbiSpend.find(b)?.let { m ->
            val (amt, last4, payee, _, upiRef) = m.destructured
            return Extracted(num(amt), true, "card-sbi-$last4", AcctType.CREDIT_CARD, "SBI Card", last4,
                clean(payee), if (upiRef.isNotBlank()) "UPI" else "CARD", upiRef.ifBlank { null },
                template = "sbicard.spend")
        }
        sbiCash.find(b)?.let { m ->
            val (amt, last4, from) = m.destructured
            return Extracted(num(amt), false, "card-sbi-$last4", AcctType.CREDIT_CARD, "SBI Card", last4,
                "$from cashback", "CASHBACK", null, hint = Cls.REFUND, template = "sbicard.cashback")
        }
        // This guard keeps the loose sbiPay pattern from labelling other issuers' card-payment
        // messages as SBI Card.
        if (b.contains("SBI Credit Card", ignoreCase = true)) {
            sbiPay.find(b)?.let { m ->
                val (amt, last4) = m.destructured
                return Extracted(num(amt), false, "card-sbi-$last4", AcctType.CREDIT_CARD, "SBI Card", last4,
                    "Card payment", "BILL", null, hint = Cls.CARD_BILL, template = "sbicard.payment")
            }
        }

        jupDebit.find(b)?.let { m ->
            val (amt, payee, ref) = m.destructured
            // Pot messages carry no account digits, so a fixed account key and a null last4 are
            // used.
            return Extracted(num(amt), true, "pot-jupiter", AcctType.POT, "Jupiter", null,
                payee.trim(), "UPI", ref, template = "jupiter.pot.debit")
        }
        jupCredit.find(b)?.let { m ->
            val (amt, payee, ref) = m.destructured
            return Extracted(num(amt), false, "pot-jupiter", AcctType.POT, "Jupiter", null,
                payee.trim(), "UPI", ref, template = "jupiter.pot.credit")
        }

        apay.find(b)?.let { m ->
            val (amt, _, bal) = m.destructured
            return Extracted(num(amt), true, "wallet-amazonpay", AcctType.WALLET, "Amazon Pay", null,
                "Amazon", "WALLET", null, num(bal), template = "wallet.amazonpay.spend")
        }
        rwallet.find(b)?.let { m ->
            val (amt, bal) = m.destructured
            return Extracted(num(amt), false, "wallet-rwallet", AcctType.WALLET, "Railway wallet", null,
                "Railway wallet top-up", "WALLET", null, num(bal), hint = Cls.WALLET, template = "wallet.rwallet.credit")
        }

        // This receives the raw body, not the normalized one.
        return generic(sender, body)
    }

    /**
     * Any kind other than CREDIT is treated as outgoing. The account key uses the lowercased bank
     * label, with "x" standing in for a missing last4; for example, label "Axis" with no digits
     * gives "bank-axis-x". Only the JUPITER and UPI_LITE buckets set a hint.
     */
    private fun generic(sender: String, body: String): Extracted? {
        val p = SmsParser.parse(sender, body) ?: return null
        val out = p.kind != Kind.CREDIT
        return Extracted(p.amount, out, "bank-${p.bankLabel.lowercase()}-${p.last4 ?: "x"}",
            AcctType.BANK, p.bankLabel, p.last4, p.merchant, "GENERIC", null,
            hint = when (p.bucket) { "JUPITER" -> Cls.SET_ASIDE; "UPI_LITE" -> Cls.WALLET; else -> null }, template = "generic")
    }
}
