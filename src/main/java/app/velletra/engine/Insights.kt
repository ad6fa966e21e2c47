package app.velletra.engine

/** Indian lakh-locale whole rupees: ₹1,23,456. */
fun rupees(v: Double): String {
    val n = Math.round(v)
    val s = Math.abs(n).toString()
    val grouped =
        if (s.length <= 3) s
        else {
            val last3 = s.takeLast(3)
            val rest = s.dropLast(3)
            // Digits above the last three group in pairs from the right: 1234567 gives 12,34,567.
            rest.reversed().chunked(2).joinToString(",").reversed() + "," + last3
        }
    return (if (n < 0) "-₹" else "₹") + grouped
}
