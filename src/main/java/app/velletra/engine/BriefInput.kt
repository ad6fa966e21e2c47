/*
 * Holds the figures and prepared sentences Brief.lines needs; null or empty optional fields leave
 * their lines out.
 */
package app.velletra.engine

data class BriefInput(
    val allowance: Double, val yesterdaySpent: Double, val yesterdayCount: Int,
    val monthNet: Double, val limit: Double, val daysLeft: Int,
    val topCard: Pair<String, Double>?, val reviewCount: Int,
    val billsDue: List<String>, val subsSoon: List<String>,
    val goalLine: String?, val paceLine: String?,
)
