/*
 * Card bill whose total and minimum due may be null, with the due day stored as a Long.
 */
package app.velletra.engine

data class Bill(
    val id: String, val card4: String?, val bank: String,
    val total: Double?, val minDue: Double?, val dueDay: Long, val what: String? = null,
)
