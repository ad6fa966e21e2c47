/*
 * Describes one transfer of an amount from one party to another.
 */
package app.velletra.engine

data class Settle(val from: String, val to: String, val amount: Double)
