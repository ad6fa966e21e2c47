/*
 * Bundles a parent's details, kid name and pocket-money cycle settings.
 */
package app.velletra.engine

data class PocketPlan(
    val parent: String, val parentUpi: String, val kidName: String,
    val pocket: Double, val weekly: Boolean, val startDay: Long, val time: Long
)
