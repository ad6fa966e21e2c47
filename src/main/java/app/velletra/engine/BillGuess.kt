package app.velletra.engine

/** Best-guess bill fields: total, shop and date. */
data class BillGuess(val total: Double?, val shop: String, val date: String?)
