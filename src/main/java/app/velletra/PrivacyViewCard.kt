package app.velletra

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.velletra.engine.MaskLevel
import app.velletra.engine.MaskPair

/**
 * Returns a lazy-list item body; the card's contents come from PrivacyViewCardContent with the
 * same inputs.
 */
fun PrivacyViewCard(
    pairs: List<MaskPair>,
    level: MaskLevel,
    cs: ColorScheme,
): @Composable LazyItemScope.() -> Unit =
    {
        Card(shape = RoundedCornerShape(22.dp), content = PrivacyViewCardContent(pairs, level, cs))
    }

/** The card's contents: the pairs of what stays on the phone and what is sent, from PrivacyColumnContent. */
fun PrivacyViewCardContent(pairs: List<MaskPair>, level: MaskLevel, cs: ColorScheme): @Composable ColumnScope.() -> Unit =
    { PrivacyColumnContent(pairs, level, cs) }
