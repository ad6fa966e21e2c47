/*
 * Derives goal pacing: weeks left, weekly saving needed, and completion fraction.
 */
package app.velletra.engine

import java.time.LocalDate

object Goals {
    /**
     * Floored at one, so overdue goals never divide by zero.
     */
    fun weeksLeft(g: Goal, today: LocalDate): Double =
        maxOf(1.0, ((g.deadlineDay - today.toEpochDay()) / 7.0))

    fun weekly(g: Goal, today: LocalDate): Double =
        maxOf(0.0, (g.target - g.saved)) / weeksLeft(g, today)

    fun pct(g: Goal): Double = if (g.target > 0) (g.saved / g.target).coerceIn(0.0, 1.0) else 0.0
}
