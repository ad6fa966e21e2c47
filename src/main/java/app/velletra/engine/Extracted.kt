package app.velletra.engine

/** Transaction details pulled from a message.
 *  out=true → money out (debit); out=false → money in (credit). */
data class Extracted(
    val amount: Double,
    val out: Boolean,
    val accountId: String,
    val acctType: AcctType,
    val bank: String,
    val last4: String?,
    val payee: String,
    val channel: String,
    val ref: String?,
    val balance: Double? = null,     // balance after the transaction
    val availLimit: Double? = null,  // available card limit
    val hint: Cls? = null,
    val note: String? = null,
    val template: String,
)
