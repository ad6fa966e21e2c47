/*
 * Records one pocket-money payment: its time, amount and an optional note.
 */
package app.velletra.engine

data class PocketPay(val time: Long, val amount: Double, val note: String = "")
