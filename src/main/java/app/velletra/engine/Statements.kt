/*
 * Statements turns raw statement rows into totals. build sorts the rows newest-first, takes the
 * closing balance from the newest row that has a balance, works out the opening balance from the
 * oldest such row, then sums amounts by class and direction. cashView sums spending on card rows
 * and on account rows separately, and adds card bills paid from accounts.
 */
package app.velletra.engine

object Statements {
    /** Rows come out newest-first. */
    fun build(rowsIn: List<StRow>): Statement {
        // Closing and opening both depend on this order: the first balance row is the newest and
        // the last is the oldest.
        val rows = rowsIn.sortedByDescending { it.time }
        val balRows = rows.filter { it.bal != null }
        val closing = balRows.firstOrNull()?.bal
        val oldest = balRows.lastOrNull()
        // Opening = oldest balance with that one row reversed.
        val opening = oldest?.let { if (it.out) it.bal!! + it.amount else it.bal!! - it.amount }

        val spent = rows.filter { it.spend && it.out }.sumOf { it.amount }
        // Refunds are summed whatever their direction.
        val refunded = rows.filter { it.refund }.sumOf { it.amount }
        val income = rows.filter { it.cls == "INCOME" && !it.out }.sumOf { it.amount }
        val own = listOf("OWN", "SET_ASIDE", "POT_OUT")
        val ownOut = rows.filter { it.cls in own && it.out }.sumOf { it.amount }
        // Rows in any of the three own classes are summed once for money going out and once for
        // money coming in.
        val ownIn = rows.filter { it.cls in own && !it.out }.sumOf { it.amount }
        val cardBills = rows.filter { it.cls == "CARD_BILL" && it.out }.sumOf { it.amount }
        val walletTopups = rows.filter { it.cls == "WALLET" && it.out }.sumOf { it.amount }

        return Statement(
            rows = rows,
            spent = spent,
            refunds = refunded,
            income = income,
            ownOut = ownOut,
            ownIn = ownIn,
            cardBills = cardBills,
            walletTopups = walletTopups,
            opening = opening,
            closing = closing,
        )
    }


    /** Spending split between cards and accounts, plus card bills paid from accounts. */
    fun cashView(cardRows: List<StRow>, accountRows: List<StRow>): CashView {
        val cardSpend = cardRows.filter { it.spend && it.out }.sumOf { it.amount }
        val accountSpend = accountRows.filter { it.spend && it.out }.sumOf { it.amount }
        // Card bills are counted only from account rows.
        val cardBill = accountRows.filter { it.cls == "CARD_BILL" && it.out }.sumOf { it.amount }
        return CashView(
            spent = cardSpend + accountSpend,
            onCards = cardSpend,
            fromAccounts = accountSpend,
            cardBills = cardBill,
        )
    }

    data class CashView(val spent: Double, val onCards: Double, val fromAccounts: Double, val cardBills: Double) {
        /**
         * onCards is left out, so card spending reaches cashOut only through bills paid from
         * accounts.
         */
        val cashOut: Double get() = fromAccounts + cardBills
    }

}
