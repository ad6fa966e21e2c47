/*
 * Builds a Compose screen for cards, banks and wallets: a header, a horizontally scrolling card
 * strip with a recommendation line, and two filter chips that switch the body between a per-card
 * sync list and the accounts view. CardsScreen holds the screen state, which is the selected mode
 * and whether an account is open. It passes a callback down so the accounts view can report when
 * an account opens or closes. Card data comes from Store, and the recommendation comes from
 * Team.cardChoices, which is recomputed when the transaction or bill counts change.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Cards tab: one row per saved card, tap a row for its sync details. */
@Composable
private fun CapsList() {
    // Spacing is set as content padding, so it scrolls with the items instead of shrinking the
    // viewport. The larger bottom value leaves room below the last row.
    LazyColumn(contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
        item {
            Text(
                "Bank statements and wallets your phone syncs from Gmail, not from notifications. " +
                "Cards and everything else live in the cards list above.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        item { Spacer(Modifier.height(6.dp)) }

        // one row per card
        val list = Store.cards.toList()
        // Keying by id ties each row's remembered details flag to its card. If the list reorders
        // or a card is removed, the open state moves with the card instead of staying at a
        // position.
        items(list, key = { it.id }) { c ->
            var details by remember { mutableStateOf(false) }
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { details = !details }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(c.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
            }
            // A blank lastSync, including an empty one, picks the waiting text. Otherwise the
            // stored lastSync text is inserted as it is.
            if (details) Text(
                if (c.lastSync.isNotBlank()) "Via auto-synced statements or transactions. Last sync ${c.lastSync}." else "Waiting for the next auto-synced statement or transaction.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        }

        item {
            Spacer(Modifier.height(18.dp))
            Text(
                "STATEMENT IMPORTS",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Downloads from your bank or wallet app, synced from Gmail in the background.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }

        item {
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Recent syncs", fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f))
            }
        }

        item {
            Text("Nothing matched yet. Statements sync automatically from Gmail when available.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 14.dp))
        }
    }
}

@Composable
fun CardsScreen() {
    // 0 = cards, 1 = accounts. The card strip hides while an account is open.
    var mode by remember { mutableIntStateOf(1) }
    // Only StatementsView's onOpen callback changes this. Switching chips does not reset it, but
    // mode 0 shows the strip whatever its value.
    var acctOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // chips sit below the header and the card strip
        Column(Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp)) {
            ScreenHeader("Cards, banks and wallets", "Money")
            // The strip is hidden only when Accounts is selected and an account is open at the
            // same time.
            if (mode != 1 || !acctOpen) CardStrip()
            Row(
                Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(selected = mode == 1, onClick = { mode = 1 }, label = { Text("Accounts") })
                FilterChip(selected = mode == 0, onClick = { mode = 0 }, label = { Text("Cards") })
            }
        }
        // weight(1f) gives the body all the height left below the header column, so its list
        // scrolls inside that area and does not push the header away.
        Box(Modifier.weight(1f)) { if (mode == 0) CapsList() else StatementsView(onOpen = { acctOpen = it }) }
    }
}

/** Cards with a known last4, the recommended card first, then by amount used,
 *  followed by Tara's line on which card to use. */
@Composable
private fun CardStrip() {
    // These two sizes are read only to serve as remember keys on the next line.
    val t = Store.txns.size; val bd = Agents.store.bills.size
    // cardChoices runs again only when the number of transactions or bills changes, so an edit
    // that leaves both counts the same reuses the earlier result. Only the first choice is used,
    // and it is null when the choices are empty.
    val best = remember(t, bd) { Team.cardChoices() }.firstOrNull()
    // Cards with a blank last4 are dropped. Sorting on a Boolean puts false first, so the card
    // whose last4 matches best comes first and the rest follow by usage. For example, best 1234,
    // A(1234, used 500), B(5678, used 900) gives A then B. With no best, every key is true and
    // only usage orders them.
    val cards = Store.cards.filter { it.last4.isNotBlank() }
        .sortedWith(
            compareBy<CreditCard> { it.last4 != best?.last4 }
                .thenByDescending { Store.cardUsed(it) }
        )
    // When no cards remain, this returns before the recommendation row too, so no advice shows
    // even when best exists.
    if (cards.isEmpty()) return
    LazyRow(contentPadding = PaddingValues(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Items are addressed by index so that the last card can be detected for its end padding.
        items(cards.size) { i ->
            val c = cards[i]
            val isLast = i == cards.lastIndex
            // Each card takes 62% of the row width, which leaves the next card partly visible.
            // Only the last card gets end padding.
            Column(
                Modifier.fillParentMaxWidth(0.62f).padding(end = if (isLast) 12.dp else 0.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
            ) {
                Text("•••• ${c.last4}", fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(4.dp))
                Text(c.name, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(10.dp))
                // Store.cardUsed is called again here for display, separately from its use as a
                // sort key.
                Text(inr(Store.cardUsed(c)), fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    color = MaterialTheme.colorScheme.primary)
            }
        }
    }
    Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        AgentDot("tara", size = 26.dp)
        Text(
            if (best != null) {
                // dueDay is read as a count of days since 1970-01-01.
                val due = LocalDate.ofEpochDay(best.dueDay)
                // The month is always shown as a short English name, whatever the device locale.
                val d = "${due.dayOfMonth} ${due.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}"
                // which card to use and why, in one line
                "Use ${best.name} now: a purchase today lands on the bill due $d, ${best.days} days away. " +
                    "Estimated from your bill messages."
            } else
                "Tara picks the best card once a bill message has arrived for each card.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}
