package app.velletra.engine

// -----------------------------------------------------------------------------
// Basis predicates: which rows count as spend and which as refund.
// -----------------------------------------------------------------------------
object Basis {
    /**
     * In billMode, card debits are skipped and outgoing CARD_BILL rows count instead.
     */
    fun spend(r: BRow, billMode: Boolean): Boolean =
        if (r.isDebit) !(billMode && r.isCard)
        else r.cls == "CARD_BILL" && r.out && billMode

    /**
     * Card refunds are dropped in billMode, matching how spend skips card debits.
     */
    fun refund(r: BRow, billMode: Boolean): Boolean =
        r.refund && !(billMode && r.isCard)

    /** Net outflow for a set of rows = spend − refund. */
    fun net(rows: List<BRow>, billMode: Boolean): Double {
        val out = rows.filter { spend(it, billMode) }.sumOf { it.amount }
        val ref = rows.filter { refund(it, billMode) }.sumOf { it.amount }
        // Spend 500 with refunds of 200 gives 300; refunds above spend give a negative result.
        return out - ref
    }
}
