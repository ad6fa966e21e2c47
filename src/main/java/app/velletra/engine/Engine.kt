package app.velletra.engine

// ── Merchant identity ──
// Strips payment-gateway prefixes (PTM*, PAY*, RAZ*, CF*) and non-alphanumerics
fun merchantKey(s: String): String =
    s.uppercase().replace(Regex("^(PTM|PAY|RAZ|CF)\\*"), "").replace(Regex("[^A-Z0-9]"), "")

fun sameMerchant(a: String, b: String): Boolean {
    if (a == b) return true
    val (s, l) = if (a.length <= b.length) a to b else b to a
    // A prefix only counts when the shorter key has at least 8 characters, so "AMAZONPA" matches
    // "AMAZONPAYINDIA".
    return s.length >= 8 && l.startsWith(s)
}
