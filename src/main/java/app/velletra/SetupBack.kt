/*
 * A plain "Back" text button that runs the caller's onBack when tapped.
 */
package app.velletra

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun SetupBack(onBack: () -> Unit) {
    TextButton(
        onClick = onBack
    ) {
        Text(text = "Back")
    }
}
