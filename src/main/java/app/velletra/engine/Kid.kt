/*
 * Immutable record with pocket amount, weekly flag defaulting to true, start day, paid list and
 * optional report.
 */
package app.velletra.engine

data class Kid(
    val id: String,
    val name: String,
    val upi: String = "",
    val pocket: Double = 0.0,
    val weekly: Boolean = true,
    val startDay: Long = 0,
    val paid: List<PocketPay> = emptyList(),
    val report: KidReport? = null,
)
