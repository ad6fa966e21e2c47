package app.velletra

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Holds the arguments so that themeContent6 can run again later with the same values.
 */
class ThemeLambda6(
    val block: Function0<Unit>,
    val modifier: Modifier,
    val darkTheme: Boolean,
    val dynamicColor: Boolean,
    val content: Function3<Any?, Any?, Any?, Unit>,
    val changed: Int,
    val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored arguments plus the composer's flags on to themeContent6.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int) {
        themeContent6(block, modifier, darkTheme, dynamicColor, content, changed, flags, composer, recomposeFlags)
    }
}
