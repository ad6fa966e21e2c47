package app.velletra.engine

/** A kid's pocket money for one cycle: what was given, what was spent, spend by tag and recent spends. */
data class KidReport(
    val name: String,
    val time: Long,
    val cycleStart: Long,
    val pocket: Double,
    val spent: Double,
    val byTag: List<Pair<String, Double>>,
    val recent: List<Pair<String, Double>>,
    /** Counters shown on the parent's card; zero and null when the report carries none. */
    val stats: Stats = Stats(),
) {
    val left get() = pocket - spent

    data class Stats(
        val totalUnread: Int = 0,
        val totalCancelled: Int = 0,
        val totalFlagged: Int = 0,
        val unused: PocketPay? = null,
    )
}
