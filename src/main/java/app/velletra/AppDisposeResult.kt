/*
 * Implements DisposableEffectResult with a dispose that does nothing.
 */
package app.velletra

import androidx.compose.runtime.DisposableEffectResult

class AppDisposeResult : DisposableEffectResult {
    override fun dispose() {}
}
