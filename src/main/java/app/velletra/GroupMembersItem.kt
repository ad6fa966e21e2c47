/*
 * Renders a group's header as a lazy-list item: its name, then a row of overlapping avatars, a
 * comma-joined list of first names and an edit button. The button only sets the shared editPeople
 * flag to true, leaving any response to whatever reads that state.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velletra.engine.Group

internal class GroupMembersItem(
    private val group: Group,
    private val editPeople: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.enter(0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                group.name,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Negative spacing overlaps each avatar 6dp onto the previous one, but it also applies
            // around the spacer, so the avatar-to-text gap nets 14 − 6 − 6 = 2dp.
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy((-6).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The current member shows as "You", and each avatar also receives its list
                // position.
                group.members.forEachIndexed { i, m ->
                    Avatar(if (m.id == group.meId) "You" else m.name, i)
                }
                Spacer(Modifier.width(14.dp))
                Muted(
                    group.members.joinToString(", ") {
                        // Only the text before the first space is kept, so "Ana Ruiz" becomes
                        // "Ana" and a single-word name stays whole.
                        if (it.id == group.meId) "you" else it.name.substringBefore(' ')
                    },
                    Modifier.weight(1f),
                )
                TextButton(
                    onClick = { editPeople.value = true },
                    content = { Text("+ Edit") },
                )
            }
        }
    }
}
