package app.velletra.engine

/** Totals and breakdowns for the summary screen. */
data class TripSummary(
  val total: Double,                 // total spend
  val days: Int,
  val perDay: Double,
  val byTag: List<Pair<String, Double>>,
  val byDay: List<Pair<Long, Double>>,
  val used: Map<String, Double>,
  val paid: Map<String, Double>,
  val poolIn: Double,                // total funded into the pool
  val poolSpent: Double,             // spend drawn from the pool
  val biggest: Expense?,
  val settle: List<Settle>,          // who pays whom to settle
) {
  /**
   * Negative when pool spend exceeds funding, e.g. 5000 in and 5600 spent leaves -600.
   */
  val poolLeft: Double get() = poolIn - poolSpent
}
