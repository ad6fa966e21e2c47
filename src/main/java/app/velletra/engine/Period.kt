/*
 * Holds a label with start and end values for one span.
 */
package app.velletra.engine

data class Period(val label: String, val start: Long, val end: Long)
