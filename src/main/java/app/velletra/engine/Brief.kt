/*
 * Builds the brief's sentences from a BriefInput in a fixed order: allowance and yesterday's
 * spending, then month progress, then the optional pace, card, bills, subscriptions, goal and
 * review lines.
 */
package app.velletra.engine

/** The plain-language daily brief. Facts only, deterministic. */
object Brief {
    fun lines(i: BriefInput): List<String> {
        val out = mutableListOf<String>()
        out += "Today's allowance ${rupees(i.allowance)}. Yesterday you spent ${rupees(i.yesterdaySpent)} in ${i.yesterdayCount} payment${if (i.yesterdayCount == 1) "" else "s"}."
        out += "This month ${rupees(i.monthNet)} of ${rupees(i.limit)}, ${i.daysLeft} days left."
        i.paceLine?.let { out += it }
        // A card is shown only at 60% of its cap or more; 0.734 reads as 73%.
        i.topCard?.let { (n, p) -> if (p >= 0.6) out += "$n is at ${Math.round(100 * p)}% of its cap." }
        i.billsDue.forEach { out += it }
        i.subsSoon.forEach { out += it }
        i.goalLine?.let { out += it }
        if (i.reviewCount > 0) out += "${i.reviewCount} payment group${if (i.reviewCount == 1) " is" else "s are"} waiting for your answer."
        return out
    }
}
