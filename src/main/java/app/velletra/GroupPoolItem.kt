/*
 * Computes a group's pooled-in, pooled-spent and total amounts through Groups and passes them,
 * with the shared draft state, to GroupDetailCardContent inside a padded Card.
 */
package app.velletra

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.velletra.engine.Group
import app.velletra.engine.Groups

internal class GroupPoolItem(
    private val group: Group,
    private val draft: MutableState<Draft?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // These three figures are recomputed on every recomposition of this item, not cached.
        val inPool = Groups.poolIn(group)
        val spent = Groups.poolSpent(group)
        val total = Groups.total(group)
        Card(Modifier.padding(top = 12.dp).enter(1)) {
            with(GroupDetailCardContent(group, total, inPool, spent, draft)) { Content() }
        }
    }
}
