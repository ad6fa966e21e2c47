/*
 * Records one expense, who paid it and each participant's share, with tag, via and photo
 * defaulting when omitted.
 */
package app.velletra.engine

data class Expense(
    val id: String,
    val time: Long,
    val title: String,
    val amount: Double,
    val paidBy: String,
    /** participant id -> this person's share. */
    val shares: Map<String, Double>,
    val tag: String = "Other",
    val via: String = "manual",
    val photo: String = "",
)
