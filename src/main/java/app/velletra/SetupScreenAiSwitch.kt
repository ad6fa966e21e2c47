/*
 * A switch reflecting settings.aiOn; each toggle saves a copy of settings with the new value.
 */
package app.velletra

import androidx.compose.runtime.Composable

internal class SetupScreenAiSwitch(
    private val settings: Settings,
) {
    @Composable
    operator fun invoke() {
        Switch(settings.aiOn, { v: Boolean ->
            set { it.copy(aiOn = v) }
        })
    }
}
