package app.velletra

/**
 * One transaction parsed from an SMS. Every field after raw has a default, so callers may omit
 * them; as a data class, equality and copy() cover all fields, raw included.
 */
data class Txn(
    val id: String,
    val time: Long,
    val amount: Double,
    val kind: Kind,
    val merchant: String,
    val cardId: String?,
    val bankLabel: String,
    val tag: String?,
    val status: Status,
    val suggested: String,
    val known: Boolean,
    val raw: String,
    val bucket: String? = null,   // manual tag text when tagged
    val cash: Boolean = false,    // flagged as a cash spend
    val ai: Int = 0,              // AI spam score
    val sender: String = "",      // SMS sender id
    val cls: String = "",         // AI category
    val why: String = "",         // reason the amount is right
    val acct: String = "",        // resolved account slug ("" unknown)
    val dirOut: Boolean = true,   // money OUT (debit/spend) vs IN (credit/refund)
    val tagBy: String = "",       // who set the bucket
    // Post-transaction balance carried on the SMS; -1.0 = not parsed.
    val bal: Double = -1.0,
    // Card transactions move the card's own balance, separate from the account ledger.
    val isCard: Boolean = false,
)
