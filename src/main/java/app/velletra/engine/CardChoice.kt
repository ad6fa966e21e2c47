/*
 * Holds a card's name, last4, dueDay and days as one value.
 */
package app.velletra.engine

data class CardChoice(val name: String, val last4: String, val dueDay: Long, val days: Int)
