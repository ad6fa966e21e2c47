/*
 * Edits settings.aiDailyLimit through a LineNum field, saving each change via set.
 */
package app.velletra

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SetupScreenDailyLimit(
    private val settings: Settings,
) {
    @Composable
    operator fun invoke() {
        val dailyLimit = settings.aiDailyLimit.toDouble()
        // Edits are truncated and floored at zero: 2.9 saves 2, and -3 saves 0.
        LineNum(dailyLimit, Modifier, 64.dp) { v: Double ->
            set { it.copy(aiDailyLimit = v.toInt().coerceAtLeast(0)) }
        }
    }
}
