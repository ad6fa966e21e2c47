package app.velletra.engine

import kotlin.Pair

/** A kid's pocket money for one cycle: what was given, what was spent, spend by tag and recent spends. */
data class KidReport(
    val name: String,
    val time: Long,
    val cycleStart: Long,
    val pocket: Double,
    val spent: Double,
    val byTag: List<Pair<String, Double>>,
    val recent: List<Pair<String, Double>>,
) { val left get() = pocket - spent }
