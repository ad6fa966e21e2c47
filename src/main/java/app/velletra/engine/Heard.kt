/*
 * Immutable value: pool flag, amount, payer, among list, title, tag and said text.
 */
package app.velletra.engine

data class Heard(
    val pool: Boolean,
    val amount: Double,
    val payer: String,
    val among: List<String>,
    val title: String,
    val tag: String,
    val said: String,
)
