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
    val bucket: String? = null,   // "UPI_LITE" or "JUPITER": money moved to a wallet or pot
    val cash: Boolean = false,    // flagged as a cash spend
    val ai: Int = 0,              // AI tag: 0 not asked, 1 asked, 2 answered, 3 no answer
    val sender: String = "",      // SMS sender id
    val cls: String = "",         // the engine's class (a Cls name)
    val why: String = "",         // the engine's reason for that class
    val acct: String = "",        // resolved account slug ("" unknown)
    val dirOut: Boolean = true,   // money OUT (debit/spend) vs IN (credit/refund)
    val tagBy: String = "",       // who set the tag: "user", "auto" or ""
    // Post-transaction balance carried on the SMS; -1.0 = not parsed.
    val bal: Double = -1.0,
    // Card transactions move the card's own balance, separate from the account ledger.
    val isCard: Boolean = false,
)
