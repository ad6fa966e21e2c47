/*
 * Works out where a kid's pocket-money cycle begins and when it next falls due, and whether this
 * cycle's payments still fall short of the set amount; cycleStart feeds both later steps.
 */
package app.velletra.engine

import java.time.LocalDate
import kotlin.math.min

// Cycle math for monthly / weekly pocket money. Pure; epoch-days in, days out.
object Pocket {
    // Start of the current cycle (epoch-day) containing [today].
    fun cycleStart(weekly: Boolean, startDay: Long, today: Long): Long {
        if (today < startDay) return startDay
        // Floors elapsed days to whole weeks: start 100, today 117 gives 114.
        if (weekly) return startDay + (today - startDay) / 7 * 7
        val dom = LocalDate.ofEpochDay(startDay).dayOfMonth
        var d = LocalDate.ofEpochDay(today)
        // Clamps the start's day of month, so a 31st start becomes the 30th in April.
        d = d.withDayOfMonth(min(dom, d.lengthOfMonth()))
        // A date still ahead means the cycle began last month, clamped the same way.
        if (d.toEpochDay() > today) d = d.minusMonths(1).let { it.withDayOfMonth(min(dom, it.lengthOfMonth())) }
        return d.toEpochDay()
    }

    fun nextDue(weekly: Boolean, startDay: Long, today: Long): Long {
        val cs = cycleStart(weekly, startDay, today)
        if (today < startDay) return startDay
        if (weekly) return cs + 7
        val dom = LocalDate.ofEpochDay(startDay).dayOfMonth
        val n = LocalDate.ofEpochDay(cs).plusMonths(1)
        return n.withDayOfMonth(min(dom, n.lengthOfMonth())).toEpochDay()
    }

    fun paidThisCycle(k: Kid, today: Long, zoneDay: (Long) -> Long): Double {
        val cs = cycleStart(k.weekly, k.startDay, today)
        // Payments dated before the cycle start are left out.
        return k.paid.filter { zoneDay(it.time) >= cs }.sumOf { it.amount }
    }

    fun due(k: Kid, today: Long, zoneDay: (Long) -> Long): Boolean =
        k.pocket > 0 && today >= k.startDay && paidThisCycle(k, today, zoneDay) < k.pocket
}
