package app.velletra.engine

/** One row of a reconciliable statement. */
data class StRow(
    val time: Long,
    val amount: Double,
    val out: Boolean,
    val cls: String,
    val payee: String,
    val tag: String?,
    val bal: Double?,     // running balance shown on the source, if any
    val spend: Boolean,   // counts toward spending
    val refund: Boolean,  // a merchant returning money to us
)
