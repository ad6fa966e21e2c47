package app.velletra.engine

/** Builds one short line per agent from the figures in [TeamInput]. */
object TeamBrief {

    /**
     * Kabir, Tara and Arjun always get a line, in that order. Zoya is added only when there is a
     * headline.
     */
    fun lines(i: TeamInput): List<TeamLine> {
        val out = mutableListOf<TeamLine>()

        // Kabir: where the money went, and any account running low.
        val money = i.topAccount?.let { "${rupees(it.second)} spent from ${it.first} so far this month." }
            ?: "No spending found yet this month."
        val kabir = StringBuilder(money)
        i.lowBalance?.let { kabir.append(" ${it.first} has only ${rupees(it.second)} left.") }
        out += TeamLine("kabir", kabir.toString())

        // Tara: what is due on cards soon, and which card to use now.
        val bills = i.billDue ?: i.subSoon
            ?: if (i.billsPaid > 0) "Card bills paid this month: ${rupees(i.billsPaid)}. Nothing due in the next 5 days."
            else "No card bills due in the next 5 days."
        // The reward text starts with a space and is empty without a best card, so the bill line
        // can stand alone.
        val reward = i.bestCard?.let { " Best card to use now: ${it.name}, its bill comes in ${it.days} days." } ?: ""
        out += TeamLine("tara", bills + reward)

        // Arjun: what is left, for today and for the month, plus the month-end forecast.
        val forecast = if (i.left >= 0)
            "${rupees(i.allowance)} left for today, ${rupees(i.left)} left this month with ${i.daysLeft} days to go."
        else "${rupees(-i.left)} over the limit this month."
        // A negative left is shown as a positive overspend, and zero still counts as within the
        // limit.
        val arjun = StringBuilder(forecast)
        // An over of zero or less reads as under the limit.
        i.forecast?.let { f ->
            arjun.append(
                if (f.over > 0) " At this pace you end near ${rupees(f.projected)}, ${rupees(f.over)} over."
                else " On pace to finish near ${rupees(f.projected)}, under the limit."
            )
        }
        out += TeamLine("arjun", arjun.toString())

        // Zoya: the headline, only if there is one.
        i.headline?.let { out += TeamLine("zoya", it) }

        return out
    }
}
