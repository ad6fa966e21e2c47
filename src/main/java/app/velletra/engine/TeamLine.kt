/*
 * Holds one text line tied to an agent string, compared by value.
 */
package app.velletra.engine

data class TeamLine(val agent: String, val text: String)
