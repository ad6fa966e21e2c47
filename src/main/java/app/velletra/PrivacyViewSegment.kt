/*
 * Builds a lazy-list item with one tappable segment of equal width for each MaskLevel value. A
 * segment counts as selected when its index matches levelState. A tap writes that index to
 * levelState and to st.maskLevel, then calls Agents.save(). Because the selection goes by position
 * in MaskLevel.entries, both levelState and the stored maskLevel hold indexes, not level objects.
 */
package app.velletra

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velletra.agents.AgentStore
import app.velletra.engine.MaskLevel

// Segmented control for picking the mask level.
fun PrivacyViewSegment(
    cs: ColorScheme,
    st: AgentStore,
    levelState: MutableIntState,
): @Composable LazyItemScope.() -> Unit =
    {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(cs.surfaceVariant).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Segments follow the declaration order of MaskLevel.entries, so i runs from 0 to 2
            // over the three levels, and a levelState of 1 highlights the second segment. A value
            // outside that range highlights no segment.
            MaskLevel.entries.forEachIndexed { i, l ->
                val on = i == levelState.intValue
                // Only the selected segment gets a fill: BadColor when that is OFF, the primary
                // color otherwise. The color animates from and to transparent.
                val bgc by animateColorAsState(
                    when { !on -> Color.Transparent; l == MaskLevel.OFF -> BadColor; else -> cs.primary }, label = "seg",
                )
                // weight(1f) splits the row's width evenly among the segments. heightIn sets only
                // a 44dp minimum, so a segment still grows if its label wraps.
                Box(
                    Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(14.dp)).background(bgc)
                        .clickable {
                            // Writing levelState recomposes this row with the new selection. The
                            // store gets the same index, and save is called after both writes, so
                            // st already holds the new index when it runs.
                            levelState.intValue = i
                            st.maskLevel = i
                            Agents.save()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Selected text uses onPrimary even on the BadColor fill for OFF.
                    Text(l.label, color = if (on) cs.onPrimary else cs.onSurface, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
