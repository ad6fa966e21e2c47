package app.velletra.engine

/**
 * Inputs for building team lines; nullable fields may be absent, and account pairs hold name and
 * balance.
 */
data class TeamInput(
    val topAccount: Pair<String, Double>?,
    val lowBalance: Pair<String, Double>?, // account name → balance
    val billDue: String?,                 // next bill due summary
    val billsPaid: Double,
    val subSoon: String?,                 // soonest autopay
    val allowance: Double,
    val left: Double,
    val daysLeft: Int,
    val forecast: Forecast?,
    val bestCard: CardChoice?,
    val headline: String?,
)
