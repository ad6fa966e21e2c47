/*
 * Draws one agent's card in a Compose column: a header with the agent's dot, name, role and an
 * on/off switch, its latest note, what it can see, and buttons to open news or expand the card.
 * The caller owns openState; ToggleOpen flips it, and both the More/Less label and the details
 * section read it, so one tap updates both. The details show call usage, an editable daily budget,
 * an AI-note switch for one agent, and stored memory with a Forget button. Click handlers come
 * from the top-level factory functions and are wrapped in remember.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.agents.AgentDef
import app.velletra.agents.AgentStore
import app.velletra.engine.TeamLine

/**
 * Holds no state of its own: the store, brief and openState belong to the caller, and onChange is
 * how edits report back.
 */
internal class TeamViewCardContent(
    private val store: AgentStore,
    private val brief: Map<String, TeamLine>,
    private val def: AgentDef,
    private val onChange: () -> Unit,
    private val openNews: () -> Unit,
    private val openState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AgentDot(def.id, 46.dp)
                Column(Modifier.weight(1f)) {
                    Text(def.name, style = MaterialTheme.typography.titleMedium)
                    Muted(def.role)
                }
                // Because of the remember keys, a new toggle lambda is built only when store, def
                // or onChange changes.
                Switch(store.isOn(def.id), remember(store, def, onChange) { AgentToggle(store, def, onChange) })
            }
            val last = store.log.firstOrNull { it.agent == def.id }
            // The first note this agent has in the log; if it has none, its line from the brief.
            (last?.text ?: brief[def.id]?.text)?.let { Text(it, fontSize = 14.sp, lineHeight = 20.sp) }
            Muted("Can see: ${Team.sees[def.id]}", Modifier, 12)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The News button is shown only on the card whose id is zoya.
                if (def.id == "zoya") OutlinedButton(openNews, Modifier, true, false) { Text("News") }
                TextButton(remember(openState) { ToggleOpen(openState) }, content = ToggleLabel(openState))
            }
            // Reading openState.value here subscribes this block, so flipping the flag recomposes
            // the card with the details shown or hidden.
            if (openState.value) {
                ListRow("AI calls today", right = "${store.used(def.id)} of ${store.limit(def.id)}")
                // Edits are saved to store.limits as an Int, so a typed 12.7 is stored as 12.
                ListRow("Daily budget (calls)", content = BudgetControl(store, def))
                // The AI-note row is shown only on the card whose id is arjun.
                if (def.id == "arjun") {
                    ListRow(
                        "Note on each new payment with AI",
                        sub = "One AI call per payment. The free rule-based notes stay on either way.",
                        content = AiNoteControl(store, onChange)
                    )
                }
                // A missing memory entry counts as empty, so the Remembers section and the Forget
                // button stay hidden.
                val mem = store.memory[def.id] ?: ""
                if (mem.isNotBlank()) {
                    Muted("Remembers:")
                    Text(mem, style = MaterialTheme.typography.bodySmall)
                    TextButton(remember(store, def, onChange) { ForgetAgent(store, def, onChange) }) { Text("Forget") }
                }
            }
        }
    }
}

/** Switches the agent on or off in the store, then reports the change. */
internal fun AgentToggle(store: AgentStore, def: AgentDef, onChange: () -> Unit): (Boolean) -> Unit =
    { on -> store.enabled[def.id] = on; onChange() }

/**
 * Reads the current value at click time, so repeated taps alternate between open and closed.
 */
internal fun ToggleOpen(openState: MutableState<Boolean>): () -> Unit = { openState.value = !openState.value }

/**
 * The label reads openState each time it draws, so it shows Less while the card is open and More
 * while it is closed.
 */
internal fun ToggleLabel(openState: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (openState.value) "Less" else "More") }

/** The agent's daily call limit as a number field; saved on each change. */
internal fun BudgetControl(store: AgentStore, def: AgentDef): @Composable () -> Unit =
    { LineNum(store.limit(def.id).toDouble(), width = 64.dp) { store.limits[def.id] = it.toInt(); Agents.save() } }

/** The switch for Arjun's AI note on each new payment. */
internal fun AiNoteControl(store: AgentStore, onChange: () -> Unit): @Composable () -> Unit = { WatchAiSwitch(store, onChange)() }
