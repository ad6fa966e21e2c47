/*
 * Renders a row of three equal-width action tiles for a group screen. One tile starts a camera
 * capture, one runs the supplied speak callback, and one opens typed entry by filling the shared
 * draft state.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.velletra.engine.Group

internal class GroupDetailActions(
    private val camera: BillCamera,
    private val speak: () -> Unit,
    private val group: Group,
    private val ids: List<String>,
    private val draft: androidx.compose.runtime.MutableState<Draft?>,
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        Row(
            Modifier.padding(top = 14.dp).enter(2),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The subtitle switches to "Reading…" while camera.busy is true, but tapping the tile
            // still calls take().
            AddTile("Scan bill",
                if (camera.busy) "Reading…" else "Camera",
                Modifier.weight(1f)
            ) {
                camera.take()
            }
            AddTile("Speak", "Say who paid", Modifier.weight(1f)) { speak() }
            AddTile("Add", "Type it", Modifier.weight(1f)) {
                // Assigning a fresh Draft replaces any earlier one. It defaults the payer to
                // group.meId and splits among every id in ids.
                draft.value = Draft(payer = group.meId, among = ids)
            }
        }
    }
}
