/*
 * Renders one lazy-list row as a tappable card with a shield icon, a title, a muted status line
 * and a chevron. The status line combines the current masking level's label from Privacy with the
 * size of the store's sent collection. Both values are read during composition, so the text shows
 * whatever they hold at that moment.
 */
package app.velletra

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velletra.agents.AgentStore

/** The **"What goes to the AI"** summary card; tapping it calls [openPrivacy]. */
internal class PrivacyCardItem(
    private val openPrivacy: () -> Unit,
    private val st: AgentStore,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Implementing this composable function type lets an instance be passed straight in as a lazy
     * list item's content.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Summary card; tapping anywhere on it calls openPrivacy.
        Card(
            modifier = Modifier.clickable(onClick = openPrivacy),
            shape = RoundedCornerShape(22.dp),
        ) {
            Row(
                Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ShieldIcon(MaterialTheme.colorScheme.primary)
                // Weight 1f gives the text column all the width left by the icon and chevron,
                // which keeps the chevron at the row's end.
                Column(Modifier.weight(1f)) {
                    Text("What goes to the AI", fontWeight = FontWeight.SemiBold)
                    // For example, a level labelled Strict and 12 entries in st.sent give "Strict
                    // masking · 12 requests in 30 days".
                    Muted("${Privacy.level().label} masking · ${st.sent.size} requests in 30 days")
                }
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 22.sp)
            }
        }
    }
}
