/*
 * Holds one conversation: a fixed id, an editable title and update time, and messages starting
 * empty.
 */
package app.velletra.agents

data class Conv(val id: String, var title: String, var updated: Long,
                val msgs: MutableList<Msg> = mutableListOf())
