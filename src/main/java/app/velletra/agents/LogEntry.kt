/*
 * An immutable record that pairs a time and an agent with one text line.
 */
package app.velletra.agents

data class LogEntry(val time: Long, val agent: String, val text: String)
