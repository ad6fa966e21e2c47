/*
 * Renders one lazy-list item for choosing where questions are answered: the chips set st.brain,
 * and the API key field, model chips and cost estimates appear only for the cloud choice. Every
 * chip tap writes to st and then calls onChange, while key edits go straight to Store.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.velletra.agents.AgentStore

/**
 * keyText holds the key field's visible text, kept apart from the trimmed copy saved in
 * Store.settings.
 */
class AgentsViewItem(private val st: AgentStore, private val onChange: () -> Unit,
                     private val keyText: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // brain 0 is the cloud model, brain 1 the user's own computer
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each chip sets st.brain before calling onChange, so the callback already sees
                // the new value.
                FilterChip(selected = st.brain == 0, onClick = { st.brain = 0; onChange() }, label = { Text("Cloud (OpenAI)") })
                FilterChip(selected = st.brain == 1, onClick = { st.brain = 1; onChange() }, label = { Text("My computer (Maya)") })
            }

            // Any brain value other than 0, not just 1, falls through to the else branch.
            if (st.brain == 0) {
                // keyText keeps the text exactly as typed, but settings receive a trimmed copy, so
                // a pasted key with a trailing space is saved without it; Store.save runs on every
                // keystroke.
                OutlinedTextField(keyText.value, { v ->
                    keyText.value = v
                    Store.settings = Store.settings.copy(openAiKey = v.trim())
                    Store.save()
                }, label = { Text("OpenAI API key") }, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // A chip shows as selected only when st.model matches its string exactly, so
                    // an unlisted model leaves neither selected.
                    for (m in listOf("gpt-5-nano", "gpt-5-mini")) {
                        FilterChip(selected = st.model == m,
                            onClick = { st.model = m; onChange() }, label = { Text(m) })
                    }
                }
                // String.format uses the default locale, so a cost of 1.5 shows as ₹1.50, or as
                // ₹1,50 where the comma is the decimal mark.
                ListRow("Cost today (estimate)", null, "₹" + "%.2f".format(st.costToday()))
                ListRow("Cost this month (estimate)", null, "₹" + "%.2f".format(st.costMonth()))
                Muted("Your names, accounts and numbers are hidden before anything is sent (see Privacy below). gpt-5-mini is the default: it follows your data and draws charts reliably, about 10 to 30 paise a question. gpt-5-nano is cheaper still but sometimes overstates what it did. Repeat questions are answered from memory for 15 minutes at no cost. The brief, nudges, subscriptions and trends use no AI at all. The key is stored encrypted on this phone.")
            } else {
                Muted("Set the computer's address and token in Setup under Maya.")
            }
        }
    }
}
