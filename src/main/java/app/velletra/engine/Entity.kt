/*
 * Pairs a real string with a kind; data-class equality compares both.
 */
package app.velletra.engine

data class Entity(val real: String, val kind: String)
