/*
 * Drops the given agent's stored memory entry by its id, then reports the change through onChange.
 */
package app.velletra

import app.velletra.agents.AgentDef
import app.velletra.agents.AgentStore

internal class ForgetAgent(
    private val st: AgentStore,
    private val a: AgentDef,
    private val onChange: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        st.memory.remove(a.id)
        onChange()
    }
}
