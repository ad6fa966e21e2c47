/*
 * Row that Basis classifies as spend or refund, depending on bill mode.
 */
package app.velletra.engine

data class BRow(
    val isDebit: Boolean, val isCard: Boolean, val cls: String,
    val out: Boolean, val refund: Boolean, val amount: Double,
)
