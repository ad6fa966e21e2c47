package app.velletra.engine

/** A money movement of [amount] from [from] to [to], described by [kind]. */
data class Transfer(val id: String, val time: Long, val from: String, val to: String, val amount: Double, val kind: String, val note: String = "")
