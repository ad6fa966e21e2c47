/*
 * Returns a lazy-list item that shows one sentence describing the given mask level, picked by
 * matching on the level. The OFF text is drawn in BadColor and the other levels use the scheme's
 * onSurfaceVariant.
 */
package app.velletra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.velletra.engine.MaskLevel

fun PrivacyViewExplanation(
    level: MaskLevel,
    cs: ColorScheme,
): @Composable LazyItemScope.() -> Unit =
    {
        val s = when (level) {
            // The when is used as a value and has no else branch, so a new MaskLevel value will
            // not compile until it is given its own text here.
            MaskLevel.STRICT -> "Strict: names, account and card numbers, phone, email, UPI IDs and shop names are hidden; amounts are rounded. Answers get a little vaguer."
            MaskLevel.BALANCED -> "Balanced: names, account and card numbers, phone, email, UPI IDs and reference numbers are hidden. Shops and amounts stay, so answers stay exact."
            // Drawn in BadColor, matching the OFF segment's fill.
            MaskLevel.OFF -> "Off: everything goes as it is. Not recommended."
        }
        Text(s, color = if (level == MaskLevel.OFF) BadColor else cs.onSurfaceVariant, fontSize = 13.sp)
    }
