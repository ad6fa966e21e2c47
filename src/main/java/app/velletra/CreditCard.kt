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
)
