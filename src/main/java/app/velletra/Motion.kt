/*
 * Shared animation specs, a soft spring and a bouncy spring, both replaced by an instant snap
 * while reduce is true.
 */
package app.velletra

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring

object Motion {
    /** When true, animations snap instead of springing. */
    var reduce = false

    fun <T> soft(): AnimationSpec<T> = if (reduce) snap<T>() else spring<T>(dampingRatio = 0.82f, stiffness = Spring.StiffnessMediumLow)
    /**
     * Lower damping than soft, so it overshoots more before settling.
     */
    fun <T> bouncy(): AnimationSpec<T> = if (reduce) snap<T>() else spring<T>(dampingRatio = 0.6f, stiffness = Spring.StiffnessMedium)
}
