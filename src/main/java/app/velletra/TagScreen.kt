package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The payments still waiting for a tag, then this period's automatically tagged ones: tag each one, or mark it as not an expense. */
@Composable
fun TagScreen() {
    // The same rows the Home badge counts (Store.pendingCount).
    val list = Store.txns.filter { it.status == Status.UNTAGGED && it.kind != Kind.TRANSFER }
    LazyColumn(contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
        item { ScreenHeader("${list.size} to tag", "Tag payments") }
        if (list.isEmpty()) item { Muted("Everything is tagged.", Modifier, 15) }
        items(list + Store.periodTxns().filter { it.tagBy == "auto" }, key = { it.id }) { t ->
            Column(Modifier.padding(vertical = 10.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text(t.merchant, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(inr(t.amount), fontWeight = FontWeight.SemiBold)
                }
                Muted("${shortDate(t.time)} · ${t.acct.ifBlank { t.bankLabel }}")
                // The suggestion comes first, then the other categories.
                FlowRow(Modifier.padding(top = 6.dp, bottom = 6.dp), Arrangement.spacedBy(6.dp)) {
                    (listOf(t.suggested) + Store.CATS).filter { it.isNotBlank() }.distinct().forEach { c ->
                        AssistChip({ Store.tag(t.id, c) }, { Text(c) })
                    }
                    AssistChip({ Store.ignore(t.id) }, { Text("Not an expense") })
                }
                Hairline()
            }
        }
    }
}
