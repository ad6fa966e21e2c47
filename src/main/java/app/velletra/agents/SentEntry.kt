package app.velletra.agents

/** One question sent out to an agent. */
data class SentEntry(val time: Long, val agent: String, val question: String,
                     val hidden: Int, val level: String)
