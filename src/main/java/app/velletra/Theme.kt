/*
 * Builds the app's Material 3 look: light and dark colour schemes, a bolder type scale, and
 * composable colour getters that read whichever scheme is active. LittTheme picks the scheme
 * through useDark, which reads a stored themeMode setting. The colour getters and custom
 * components below resolve colours from MaterialTheme, so they must run inside LittTheme. The file
 * also has INR and percentage formatting, motion modifiers that skip animation when Motion.reduce
 * is set, and light Card, Button, progress-bar and Switch composables built from layout
 * primitives.
 */
package app.velletra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardElevation
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.util.Locale

// Status colours: green = ok, amber = warning, red = bad.
val Ink = Color(0xFF111111)   // near-black
val OkColor = Color(0xFF1F8A5B) // green
val WarnColor = Color(0xFFC77700) // amber
val BadColor = Color(0xFFD62828)  // danger red

/**
 * Canvas and surface share one off-white while every container tier except the highest is white,
 * so white cards (surfaceVariant) stand out against the background.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF0E7C66),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3F1EC),   // tonal pill
    onPrimaryContainer = Color(0xFF0A5C4C),
    secondary = Ink,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEDEDE8),
    onSecondaryContainer = Ink,
    background = Color(0xFFF5F5F2),         // off-white chrome
    onBackground = Color(0xFF17181C),
    surface = Color(0xFFF5F5F2),
    onSurface = Color(0xFF17181C),
    surfaceVariant = Color.White,           // cards
    onSurfaceVariant = Color(0xFF5E6168),   // muted
    outline = Color(0xFFE6E6E1),
    outlineVariant = Color(0xFFEDEDE8),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFEDEDE8),
)

/**
 * Container tiers step up from the background shade to lighter greys; surfaceContainer equals
 * surfaceVariant, the card fill.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF4ADE9B),
    onPrimary = Color(0xFF0B0D12),
    primaryContainer = Color(0xFF12382C),   // tonal pill
    onPrimaryContainer = Color(0xFF4ADE9B),
    secondary = Color(0xFFF2F3F5),
    onSecondary = Color(0xFF0B0D12),
    secondaryContainer = Color(0xFF1B1F28),
    onSecondaryContainer = Color(0xFFF2F3F5),
    background = Color(0xFF0B0D12),
    onBackground = Color(0xFFF2F3F5),
    surface = Color(0xFF0B0D12),
    onSurface = Color(0xFFF2F3F5),
    surfaceVariant = Color(0xFF14171E),     // cards
    onSurfaceVariant = Color(0xFF9AA1AD),   // muted
    outline = Color(0xFF262B36),
    outlineVariant = Color(0xFF232834),
    surfaceContainerLowest = Color(0xFF0B0D12),
    surfaceContainerLow = Color(0xFF10131A),
    surfaceContainer = Color(0xFF14171E),
    surfaceContainerHigh = Color(0xFF1B1F28),
    surfaceContainerHighest = Color(0xFF232834),
)

// Violet accent colour.
val MayaViolet = Color(0xFFA78BFA)

// Muted text and the card fill of the scheme in use; SurfaceLight is the light canvas, for text on violet.
val Ink2: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
/**
 * These getters read the current scheme on every access, so they follow light/dark switches but
 * only work during composition under a MaterialTheme.
 */
val Surface: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
/**
 * This is a plain value, not a getter, so it stays the light off-white even in dark mode.
 */
val SurfaceLight = Light.surface
// Faint ink for captions; InkBad and GoodColor tint a figure that went the wrong or the right way.
val InkGhost: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
/**
 * InkBad and ERed share BadColor's value and GoodColor shares OkColor's, so retinting BadColor or
 * OkColor recolours these too.
 */
val InkBad = BadColor
val GoodColor = OkColor
// Red for destructive actions (delete).
val ERed = BadColor

// Default type scale with heavier weights and tighter tracking on the headlines.
private val base = Typography()

/**
 * Only these seven styles change; every other style keeps the Typography() default, and
 * headlineMedium also gets a fixed 34sp size with a 38sp line height.
 */
private val Typo = base.copy(
    headlineLarge = base.headlineLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = (-1.5).sp),
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold, fontSize = 34.sp, letterSpacing = (-1).sp, lineHeight = 38.sp),
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelMedium = base.labelMedium.copy(fontWeight = FontWeight.SemiBold),
    labelSmall = base.labelSmall.copy(fontWeight = FontWeight.SemiBold),
)

/**
 * This formatter groups digits in lakh style, e.g. 2804300 gives 28,04,300. inr formats the
 * rounded absolute value and puts the sign before the symbol, so -28043.6 becomes -₹28,044.
 */
private val inNf: NumberFormat = NumberFormat.getIntegerInstance(Locale("en", "IN"))

/** Whether dark mode is in effect right now (system tracked live, or forced). */
@Composable
fun useDark(): Boolean = when (Store.settings.themeMode) {
    // Mode 1 forces light and 2 forces dark; any other value follows the system setting.
    1 -> false
    2 -> true
    else -> isSystemInDarkTheme()
}

@Composable
fun LittTheme(content: @Composable () -> Unit) {
    val dark = useDark()
    // Typography is the same in both modes; only the colour scheme depends on dark.
    MaterialTheme(colorScheme = if (dark) Dark else Light, typography = Typo, content = content)
}

/** Indian-lakh INR formatting: ₹28,043 */
fun inr(v: Double): String = (if (v < 0) "-" else "") + "₹" + inNf.format(Math.round(Math.abs(v)))

/**
 * Takes a fraction, not a percent: 0.456 gives Math.round(45.6) = 46, shown as "46%".
 */
fun pctText(f: Double): String = "${Math.round(100 * f)}%"

// ---- Motion helpers ----

/** Staggered fade+rise entrance for list items / cards. */
fun Modifier.enter(index: Int = 0): Modifier = composed {
    // With reduced motion the receiver comes back untouched, so no animation state is created and
    // the item shows at once.
    if (Motion.reduce) return@composed this
    // The value starts at 0, meaning fully transparent and offset 48 px down. Keying the effect on
    // Unit runs it once per entry into composition, so recompositions don't restart the entrance.
    val a = remember { Animatable(0f) }
    LaunchedEffect(Unit) { enterAnimation(index, a) }
    // Reading a.value inside the layer block updates only the layer on each frame, not the whole
    // composition.
    this.graphicsLayer {
        alpha = a.value
        // The offset shrinks as the value rises: 0 gives 48 px, 0.5 gives 24 px, and 1 leaves the
        // item in place.
        translationY = (1f - a.value) * 48f
    }
}

/** Count-up number from 0 to target; a new replay value starts it again. */
@Composable
fun countUp(target: Double, replay: Int = 0): Double {
    // With reduced motion the final figure is shown directly.
    if (Motion.reduce) return target
    // A new replay value creates a fresh Animatable at 0, so counting starts over from zero.
    // Changing only target animates from the current value to the new one.
    val a = remember(replay) { Animatable(0f) }
    // The Double target is converted to Float for the animation.
    LaunchedEffect(target, replay) { a.animateTo(target.toFloat(), tween(1100, easing = FastOutSlowInEasing)) }
    // Reading a.value here makes the caller recompose on every frame of the count.
    return a.value.toDouble()
}

/** Spring press-scale on tap. */
fun Modifier.springClick(onClick: () -> Unit): Modifier = composed {
    // A private interaction source lets the press state be observed. With indication set to null,
    // the only feedback is the scale down to 0.96.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) 0.96f else 1f, Motion.bouncy(), label = "press")
    graphicsLayer { scaleX = s; scaleY = s }.clickable(interactionSource = src, indication = null, onClick = onClick)
}

// ---- Stand-ins for the Material components ----

@Composable
fun Card(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    colors: CardColors? = null,
    elevation: CardElevation? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A flat filled surface with no border and no shadow; elevation is not applied.
    val bg = colors?.containerColor ?: MaterialTheme.colorScheme.surfaceVariant
    // Only containerColor is taken from colors. The card always fills the available width, and
    // clip comes before background so the fill follows the rounded corners.
    Column(modifier.fillMaxWidth().clip(shape).background(bg), content = content)
}

/**
 * Button and OutlinedButton both draw through this function; they differ only in the filled flag,
 * which picks colours.
 */
@Composable
private fun PlainButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    filled: Boolean,
    fill: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Press feedback is a scale, nothing else.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // A disabled button never shrinks, even while pressed.
    val s by animateFloatAsState(if (pressed && enabled) 0.95f else 1f, Motion.bouncy(), label = "btn")
    val cs = MaterialTheme.colorScheme
    // The disabled state wins over filled, so a disabled Button uses the muted text colour.
    val fg = if (!enabled) cs.onSurfaceVariant else if (filled) cs.onPrimary else cs.onSurface
    // Disabled and unfilled buttons share the same background; only the text colour
    // (onSurfaceVariant vs onSurface) tells them apart.
    val bg = when {
        !enabled -> cs.surfaceVariant
        filled -> cs.primary
        else -> cs.surfaceVariant   // secondary action fills too — no outline
    }
    val shape = RoundedCornerShape(14.dp)
    // Providing LocalContentColor lets Text and Icon children pick up fg without setting their own
    // colour.
    CompositionLocalProvider(LocalContentColor provides fg) {
        // Padding comes last, so the background and touch target cover the padded area, while the
        // 48dp minimum height applies outside the padding.
        Row(
            modifier
                .graphicsLayer { scaleX = s; scaleY = s }
                .then(if (fill) Modifier.fillMaxWidth() else Modifier)
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(bg)
                .clickable(
                    interactionSource = src,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * fill defaults to true, so buttons stretch to full width unless the caller passes fill = false.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = PlainButton(onClick, modifier, enabled, filled = true, fill = fill, content = content)

@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = PlainButton(onClick, modifier, enabled, filled = false, fill = fill, content = content)

/**
 * progress() is read during composition, and its value is clamped, so 1.3 draws as full and -0.2
 * as empty before animating.
 */
@Composable
fun LinearProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    trackColor: Color = Color.Unspecified,
) {
    // Animate the fill to the value rather than asserting it.
    val p by animateFloatAsState(progress().coerceIn(0f, 1f), Motion.soft(), label = "bar")
    val shape = RoundedCornerShape(50) // pill
    // Color.Unspecified acts as the "use the scheme default" marker for both colours.
    val track = if (trackColor == Color.Unspecified) MaterialTheme.colorScheme.outlineVariant else trackColor
    val fill = if (color == Color.Unspecified) MaterialTheme.colorScheme.primary else color
    // The outer box sets no size of its own, so the bar's height and width come from the caller's
    // modifier.
    Box(modifier.clip(shape).background(track)) {
        // The inner fill takes the full height and fraction p of the width, e.g. p = 0.25 covers
        // the left quarter.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction = p).background(fill))
    }
}

/**
 * Passing null for onCheckedChange gives a switch that shows its state but does not respond to
 * taps.
 */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val cs = MaterialTheme.colorScheme
    // Only the checked and unchecked colours are replaced; disabled colours keep the
    // SwitchDefaults values.
    M3Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = cs.onPrimary,
            checkedTrackColor = cs.primary,
            checkedBorderColor = cs.primary,
            uncheckedThumbColor = cs.onSurfaceVariant,
            uncheckedTrackColor = cs.surfaceVariant,
            uncheckedBorderColor = cs.onSurfaceVariant,
        ),
    )
}
