/*
 * Renders the action block shown for one group inside a lazy list. It offers four actions: share
 * the group's summary text, close or reopen a trip, send a prompt built from the same summary to
 * AskBus, and delete the group after confirmation. Edits go through Together, keyed by g.id, and
 * deletion is followed by onBack.
 */
package app.velletra

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.velletra.engine.Group
import app.velletra.engine.Groups

/**
 * onBack runs only from the delete confirmation, after Together.remove has been called.
 */
internal class SummaryItem(
    private val ctx: Context,
    private val g: Group,
    private val onBack: () -> Unit,
) {
    /**
     * Because it extends LazyItemScope, Content can be called only from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The close button appears only when g.trip is true, and its label comes from g.closed:
        // when closed is false it reads "Close trip", and a tap copies the group with closed set
        // to true. The del flag is remembered, so the dialog shows only while it is true, and
        // Cancel, dismiss and Delete all reset it.
        Column(
            Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Button(
                    onClick = { Together.shareText(ctx, Groups.summaryText(g), "Share summary") },
                    content = {
                        Text("Share summary")
                    }
                )
                if (g.trip) OutlinedButton(
                    onClick = { Together.update(g.id) { it.copy(closed = !it.closed) } },
                    content = { Text(if (g.closed) "Reopen trip" else "Close trip") }
                )
                OutlinedButton(
                    onClick = {
                        "Here is my trip ${g.name}. ${Groups.summaryText(g)}\nAny tips for next time?".also(
                            AskBus::ask
                        )
                    },
                    content = { Text("Ask Sakha for tips") }
                )

                var del by remember { mutableStateOf(false) }
                TextButton(
                    onClick = { del = true },
                    content = { Text("Delete group", color = ERed) })

                if (del) AlertDialog(
                    onDismissRequest = { del = false },
                    title = { Text("Delete “${g.name}”?") },
                    text = { Text("Members and expenses in this group may be removed.") },
                    confirmButton = { TextButton(onClick = { del = false; Together.remove(g.id); onBack() }) { Text("Delete", color = ERed) } },
                    dismissButton = { TextButton({ del = false }) { Text("Cancel") } }
                )
            }
        )
    }
}
