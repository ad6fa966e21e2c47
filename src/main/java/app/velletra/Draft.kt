/*
 * Immutable entry fields whose defaults describe a blank manual entry: zero amount, tag Other, no
 * payer.
 */
package app.velletra

internal data class Draft(
    val title: String = "", val amount: Double = 0.0, val tag: String = "Other",
    val payer: String = "", val among: List<String> = emptyList(),
    val photo: String = "", val pool: Boolean = false, val via: String = "manual",
)
