package app.velletra.agents

/** A saved insight: question, result, and when it was saved. */
data class Pin(
    val id: String,
    val question: String,
    val html: String,
    val time: Long,
)
