package app.velletra.engine

import java.time.LocalDate

/**
 * Picks which credit card to use. A card can only cover a purchase it has headroom for;
 * among those, prefer the furthest-out bill.
 */
object CardPick {

    const val GAP = 20L

    /**
     * Due date for a card whose cycle anchors off [lastDueDay]: statements close GAP days before
     * they fall due, so find the first close on or after [today] (stepping forward while the close
     * has already passed, and back while the previous month's close is still on or after [today])
     * and add GAP.
     */
    fun dueFor(lastDueDay: Long, today: Long): Long {
        var close = LocalDate.ofEpochDay(lastDueDay - GAP)
        while (close.toEpochDay() < today) close = close.plusMonths(1)
        while (close.minusMonths(1).toEpochDay() >= today) close = close.minusMonths(1)
        return close.toEpochDay() + GAP
    }

    /**
     * Tracked cards ranked furthest-out due first, counting only cards whose headroom ([capLeft])
     * covers a purchase of [amount]. A card with no limit tracked always qualifies.
     */
    fun rank(cards: List<CardOption>, today: Long, amount: Double = 0.0): List<CardChoice> =
        cards
            .filter { it.lastDueDay != null && (it.capLeft == null || it.capLeft >= amount) }
            .map { CardChoice(it.name, it.last4, dueFor(it.lastDueDay!!, today), (dueFor(it.lastDueDay, today) - today).toInt()) }
            .sortedByDescending { it.days }
}
