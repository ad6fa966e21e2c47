/*
 * Shows a single-line field where a spend can be typed as a sentence, with a button that passes
 * the text to hear along with the group, context, and the said and heard states. A second button
 * picks a bill photo through the camera.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import app.velletra.engine.Group
import app.velletra.engine.Heard

internal class GroupDetailInput(
    private val camera: BillCamera,
    private val group: Group,
    private val context: android.content.Context,
    private val said: androidx.compose.runtime.MutableState<String?>,
    private val heard: androidx.compose.runtime.MutableState<List<Heard>?>,
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // The typed text is held with remember, so it lasts only while this item stays in
        // composition.
        var typed by remember { mutableStateOf("") }
        Row(Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = typed, onValueChange = { typed = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("e.g. Priya paid 600 for dinner split 4") },
                singleLine = true,
                shape = RoundedCornerShape(24.dp)
            )
            TextButton({
                // Blank or whitespace-only input is ignored. After a non-blank submit the field is
                // cleared, so a second tap sends nothing until new text is typed.
                if (typed.isNotBlank()) {
                    hear(group, context, said, heard, typed)
                    typed = ""
                }
            }) { Text("Hear") }
        }
        // Unlike the scan tile in the actions row, this button calls pick() instead of take().
        TextButton({ camera.pick() }) { Text("Scan bill photo") }
    }
}
