package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.agents.Roster

@Composable
private fun Office(live: Map<String, String>) {
    val store = Agents.store
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every roster agent gets a column; an id absent from live yields a null state, which
        // shows the idle colour.
        Roster.ALL.forEach { agent ->
            val state = live[agent.id]
            val on = store.isOn(agent.id)
            // Agents switched off in the store stay listed but are drawn at 40% opacity.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.alpha(if (on) 1f else 0.4f)) {
                Box {
                    // Drawn first so the status dot, added later in the same Box, paints over its
                    // bottom-end corner.
                    AgentDot(agent.id, 38.dp)
                    // Status dot: working, done, or idle
                    Box(Modifier.size(10.dp).align(Alignment.BottomEnd).clip(CircleShape)
                        .background(when { state == "work" -> mayaViolet; state == "done" -> okColor; else -> MaterialTheme.colorScheme.outlineVariant }))
                }
                Text(agent.name, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}
