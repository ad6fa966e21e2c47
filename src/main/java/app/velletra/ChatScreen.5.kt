package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velletra.agents.AgentStore
import org.json.JSONObject

/* One row per suggestion: label and reason, then either the applied note or an Apply button.
   With more than one suggestion still open, an "Apply all" button follows. */
@Composable
private fun Suggestions(list: List<JSONObject>, st: AgentStore, changed: () -> Unit) {
    // Open means no note is recorded under the suggestion's id. It is computed before the rows, so
    // the bulk count matches this pass.
    val open = list.filter { st.applied[it.optString("id")] == null }
    list.forEach { a ->
        val id = a.optString("id")
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(a.optString("label"), fontWeight = FontWeight.SemiBold)
                if (a.optString("why").isNotBlank()) {
                    Muted(a.optString("why"))
                }
            }
            val done = st.applied[id]
            if (done != null) {
                Muted(done, size = 13)
            } else {
                // The note from Agents.apply is stored before changed() runs, so the redraw
                // already shows this row as done.
                OutlinedButton(onClick = {
                    st.applied[id] = Agents.apply(a)
                    changed()
                }) {
                    Text("Apply")
                }
            }
        }
    }
    // A single open suggestion already has its own Apply button, so the bulk button needs two or
    // more.
    if (open.size > 1) {
        OutlinedButton(onClick = {
            Agents.applyAll(open)
            changed()
        }) {
            Text("Apply all " + open.size, fontWeight = FontWeight.SemiBold)
        }
    }
}
