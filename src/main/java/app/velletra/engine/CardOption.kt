package app.velletra.engine

/** A credit card as the picker needs it: last 4, last billing-cycle anchor, and remaining limit headroom. */
data class CardOption(
    val name: String,
    val last4: String,
    val lastDueDay: Long?,
    val capLeft: Double?,
)
