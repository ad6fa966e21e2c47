package app.velletra

/**
 * Card details with its total spending limit and a separate personal cap.
 */
data class CreditCard(
    val id: String,
    val name: String,
    val last4: String,
    val limit: Double,              // total spending limit
    val cap: Double,                // personal usage cap
    val keyword: String,
) {
    /** Every card kept here is a credit card. */
    val type: String get() = "credit"

    /** Date of the card's latest transaction; blank before the first. */
    val lastSync: String get() = Store.txns.filter { it.cardId == id }.maxOfOrNull { it.time }?.let { shortDate(it) } ?: ""
}
