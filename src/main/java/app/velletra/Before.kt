/*
 * Pairs a month fraction with a card fraction that may be null.
 */
package app.velletra

data class Before(val monthFrac: Double, val cardFrac: Double?)
