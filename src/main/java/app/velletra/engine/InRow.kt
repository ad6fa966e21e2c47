/*
 * Immutable ledger row; Insights reads time as epoch milliseconds and keeps only rows whose spend,
 * out or refund flags match.
 */
package app.velletra.engine

data class InRow(
    val id: String,
    val time: Long,
    val amount: Double,
    val merchant: String,
    val tag: String?,
    val cls: String,
    val acct: String,
    val spend: Boolean,
    val refund: Boolean,
    val out: Boolean,
)
