/*
 * Shows a list item for one group with two actions that report back through MutableState flags
 * passed in by the caller: the first sets summary to true, the second sends the group and then
 * sets sentCode to true.
 */
package app.velletra

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.velletra.engine.Group

internal class GroupSendItem(
    private val summary: MutableState<Boolean>,
    private val context: Context,
    private val group: Group,
    private val sentCode: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                { summary.value = true }
            ) { GroupDetailButtonLabel(group) }
            OutlinedButton(
                { if (!needName(context)) { Together.sendGroup(context, group); sentCode.value = true } }
            ) { Text("Send") }
            // The note reads "trip" when group.trip is true and "split" otherwise.
            Muted("Friends with MoneyTrail get the same " + (if (group.trip) "trip" else "split") + " on their phone. Send again after changes and both copies join up. Nothing goes through a server.")
        }
    }
}
