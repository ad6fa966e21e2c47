package app.velletra.engine

object Forecasts {
    /** Project month-end spend from the current run-rate, and the daily budget left. */
    fun month(spentSoFar: Double, daysElapsed: Int, totalDays: Int, limit: Double): Forecast {
        // Elapsed days are at least 1 and total days at least elapsed, so nothing divides by zero.
        val e = daysElapsed.coerceAtLeast(1)
        val t = totalDays.coerceAtLeast(e)
        val projected = spentSoFar / e * t
        // Today counts as a remaining day. 300 spent after 10 of 30 days projects 900; a 1000
        // limit leaves 700 over 21 days, about 33.3 per day.
        val remainingDays = (t - e + 1).coerceAtLeast(1)
        val perDay = (limit - spentSoFar).coerceAtLeast(0.0) / remainingDays
        return Forecast(projected, limit, perDay)
    }
}
