package app.velletra.engine

/**
 * Totals of one account's statement. Own transfers, set-asides and pot moves are kept
 * apart from spending and income; opening and closing come from the rows' running balances.
 */
data class Statement(
    val rows: List<StRow>,
    val spent: Double,
    val refunds: Double,
    val income: Double,
    val ownOut: Double,
    val ownIn: Double,
    val cardBills: Double,
    val walletTopups: Double,
    val opening: Double?,
    val closing: Double?,
)
