/*
 * Shows a horizontally scrolling row of fixed-size card tiles, one per entry in store.cards. Each
 * tile's colour comes from its issuer name and list position, and it shows the spend from
 * Store.cardUsed passed through countUp and inr. A "USE NOW" badge marks the card matching top.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velletra.engine.CardChoice

@Composable
fun CardStrip(store: Store, top: CardChoice?) {
    val cards = store.cards
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // Items are addressed by index because i also drives enter(i) and the SBI shade choice.
        items(cards.size) { i ->
            val c = cards[i]
            // Card tint by issuer; SBI cards alternate between two shades
            val bg = when {
                // Branch order matters: a name containing both "axis" and "sbi" takes the Axis
                // colour, and matching ignores case.
                c.name.contains("axis", true) -> Color(0xFF6B1D38)
                // The shade follows the card's position in the whole list, not its rank among SBI
                // cards, so SBI cards at index 0 and 2 share one shade.
                c.name.contains("sbi", true) && i % 2 == 0 -> Color(0xFF1F3A68)
                c.name.contains("sbi", true) -> Color(0xFF2C4A63)
                else -> Color(0xFF2A303C)
            }
            val isBest = top != null && top.last4 == c.last4
            val used = countUp(Store.cardUsed(c))
            Column(
                Modifier.enter(i).width(232.dp).height(140.dp).clip(RoundedCornerShape(20.dp)).background(bg)
                    .padding(16.dp), verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the name take the leftover width so the badge stays at the
                    // right edge.
                    Text(
                        c.name, color = Color.White, fontWeight = FontWeight.Bold,
                        fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    if (isBest) Text("USE NOW", color = Color(0xFF4ADE9B), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Column {
                    Text("Spent this month", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
                    Text(inr(used), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                }
                Text("•••• ${c.last4}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, letterSpacing = 2.sp)
            }
        }
    }
}
