package app.velletra

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.velletra.agents.AgentStore

/** A switch bound to watchAi; changes are reported through [onChange]. */
internal class WatchAiSwitch(
    private val st: AgentStore,
    private val onChange: () -> Unit,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // remember keyed on st and onChange keeps one handler instance until either of them
        // changes.
        Switch(
            checked = st.watchAi,
            onCheckedChange = remember(st, onChange) { WatchAiChange(st, onChange) },
        )
    }
}

/** Saves the new watchAi value, then reports the change. */
internal fun WatchAiChange(st: AgentStore, onChange: () -> Unit): (Boolean) -> Unit =
    { on -> st.watchAi = on; onChange() }
