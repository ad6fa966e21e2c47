package app.velletra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velletra.agents.AgentStore

/* ---------------- History ---------------- */

@Composable
private fun HistoryView(st: AgentStore, onOpen: (String) -> Unit, onNew: () -> Unit, onDelete: (String) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            OutlinedButton(onClick = onNew, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("＋ New chat") }
        }
        // The New chat button still shows above this message when the list is empty.
        if (st.convs.isEmpty()) {
            item { Text("No past chats yet.", color = Ink2, modifier = Modifier.padding(24.dp)) }
        }
        // Snapshot of the conversations, keyed by id
        items(st.convs.toList(), key = { it.id }) { c ->
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Surface)) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // clickable comes before padding, so the 6dp padding is part of the tap
                    // target. Only the title opens the chat, and the Delete button handles its own
                    // taps.
                    Text(c.title, modifier = Modifier.weight(1f).clickable { onOpen(c.id) }.padding(6.dp),
                        fontWeight = FontWeight.Medium, maxLines = 2)
                    // onDelete runs before st.remake(), so remake runs after the caller has
                    // handled the deletion. A duplicate id would make the keyed list throw,
                    // because keys must be unique.
                    TextButton(onClick = { onDelete(c.id); st.remake() }) { Text("Delete", color = Color(0xFFAD1D1D)) }
                }
            }
        }
    }
}

/* ---------------- Agents ---------------- */

@Composable
private fun AgentsView(st: AgentStore, onChange: () -> Unit, openPrivacy: () -> Unit) {
    val ctx = LocalContext.current
    // remember has no key, so the field reads Store.settings.openAiKey only on first composition
    // and ignores later changes to the stored key while this screen stays composed.
    var keyText by remember { mutableStateOf(Store.settings.openAiKey) }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Text("Agents tap your DB, your SMS inbox (local read-only) or the web as tools. " +
            "Nothing leaves your device. An agent is just a prompt — like ChatGPT GPTs.",
            color = Ink2, modifier = Modifier.padding(12.dp)) }

        item {
            Column {
                // Same order as the OAuth section below: st.remake() runs before the outer
                // onChange().
                AgentEditor(st, showAdd = true, onChange = { st.remake(); onChange() })

                Text("OpenAI API key (for agent model calls)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp))
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = keyText, onValueChange = { keyText = it },
                        modifier = Modifier.weight(1f), singleLine = true, placeholder = { Text("sk-…") })
                    // Only the trimmed key is saved, so stray spaces from pasting are dropped. The
                    // field itself keeps the untrimmed text. onChange fires after the save.
                    Button(onClick = {
                        val cfg = Store.settings; cfg.openAiKey = keyText.trim(); Store.saveSettings(cfg)
                        onChange()
                    }, modifier = Modifier.padding(start = 6.dp)) { Text("Save") }
                }
            }
        }

        item { Text("OAuth linked accounts", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            color = Ink2, modifier = Modifier.padding(horizontal = 12.dp)) }
        item { OAuthLinkSection(ctx, onLinked = { st.remake(); onChange() }) }

        item { Text("Privacy", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp)) }
        item {
            Button(onClick = openPrivacy, modifier = Modifier.padding(12.dp)) { Text("What agents can read on this device") }
        }
    }
}
