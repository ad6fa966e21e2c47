package app.velletra.engine

/** A savings goal; deadlineDay is an epoch day. */
data class Goal(val id: String, val name: String, val target: Double, val deadlineDay: Long, val saved: Double)
