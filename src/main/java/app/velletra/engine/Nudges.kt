package app.velletra.engine

/**
 * Nudges evaluated when a payment lands, each in plain English.
 */
object Nudges {

    fun forPayment(
        row: InRow,
        history: List<InRow>,
        todaySpent: Double,
        allowance: Double,
        cardPct: Double?,
        cardName: String?,
    ): List<String> {
        val out = mutableListOf<String>()
        // Both flags must hold, otherwise the list is empty.
        if (!row.spend || !row.out) return out          // only outgoing money triggers nudges

        // The new payment joins history so duplicate and subscription checks can include it.
        val ms = history + row
        val sameShop = ms.filter {
            sameMerchant(
                merchantKey(it.merchant),
                merchantKey(row.merchant)
            )
        }

        // Duplicate-looking charge (info only — you might genuinely pay the same shop twice).
        Insights.duplicates(sameShop)
            .firstOrNull { it.second == row.time }
            ?.let {
                // Only a pair whose second time equals this payment's time is reported, so older
                // pairs don't fire again.
                out += "Possible duplicate: ${rupees(row.amount)} at ${row.merchant} twice within 10 minutes."
            }

        // Unusual for this merchant.
        Insights.unusual(row, history)?.let { out += it }

        // New subscription (this makes it a recurring charge you hadn't seen before).
        val before =
            Insights.subscriptions(history.filter { it.id != row.id }).map { merchantKey(it.merchant) }
                .toSet()
        // Reported only when this payment makes the merchant a subscription, since before excludes
        // this row by id.
        Insights.subscriptions(ms)
            .firstOrNull {
                sameMerchant(
                    merchantKey(it.merchant),
                    merchantKey(row.merchant)
                ) && it.merchant.isNotBlank() && !before.any {
                    sameMerchant(
                        it,
                        merchantKey(row.merchant)
                    )
                }
            }
            ?.let {
                out += "Looks like a monthly subscription: ${it.merchant} ${rupees(it.amount)}, about ${rupees(it.yearly)} a year."
            }

        // Over today's cap.
        if (allowance > 0 && todaySpent > allowance && todaySpent - row.amount <= allowance) {
            // Fires only on the payment that crosses the cap. With cap 500 and 450 spent, paying
            // 100 nudges "over by 50"; a later 20 stays silent.
            out += "Over today's cap by ${rupees(todaySpent - allowance)}."
        }

        // A card at 80% or more of its cap.
        if (cardPct != null && cardName != null && cardPct >= 0.8) {
            out += "$cardName is at ${(cardPct * 100).toInt()}% of its cap after ${rupees(row.amount)} at ${row.merchant}."
        }
        return out
    }
}
