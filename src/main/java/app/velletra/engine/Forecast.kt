package app.velletra.engine

/** Budget pace forecast: where you land at this run-rate, and the daily budget left. */
data class Forecast(val projected: Double, val limit: Double, val perDayLeft: Double) {
    /**
     * Positive means overshoot; negative is headroom left under the limit.
     */
    val over: Double get() = projected - limit
}
