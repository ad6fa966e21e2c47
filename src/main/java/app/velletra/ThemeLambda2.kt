package app.velletra

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Holds the arguments so that themeContent2 can run again later with the same values.
 */
class ThemeLambda2(
    val block: Function0<Unit>,
    val modifier: Modifier,
    val containerColor: Long,
    val contentColor: Long,
    val changed: Int,
    val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored arguments plus the composer's flags on to themeContent2.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int) {
        themeContent2(block, modifier, containerColor, contentColor, changed, flags, composer, recomposeFlags)
    }
}
