/*
 * Renders a scrolling insights screen from figures read from Store: a six-period bar chart of net
 * spending against the monthly limit, the current period's totals beside the previous period's,
 * the categories with nothing spent this period, and how each card's usage changed. InsightsScreen
 * computes the chart data once per composition and then emits LazyColumn items in a fixed order.
 * The private composables below give headings, labels, stat rows and pills a shared look. Periods
 * are addressed by offset: 0 is the current period and 1 is the one before it.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun InsightsScreen() {
    // Offsets run from 5 down to 0, so the list is oldest first and the current period is drawn
    // last, at the right. Each Triple holds the short English month name, the net for that period,
    // and the offset, which is used later to highlight the current bar.
    val months = (5 downTo 0).map { off ->
        val d = Store.periodStartDate(off)
        Triple(d.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), Store.net(off), off)
    }
    val s = Store.settings
    // The scale top is the larger of the highest net and the limit, plus 5% headroom. For example,
    // with a highest net of 40000 and a limit of 50000, maxV is 52500, so the dashed limit line
    // sits about 4.8% below the top edge.
    val maxV = months.maxOf { it.second }.coerceAtLeast(s.monthLimit) * 1.05
    val cur = Store.net(0)
    val prev = Store.net(1)
    val primary = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.outlineVariant
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    LazyColumn(contentPadding = PaddingValues(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 28.dp)) {
        item {
            Muted("Insights · ${Fmt.monthName}")
            Spacer(Modifier.height(8.dp))
            Heading("Your picture.", size = 28)
            Spacer(Modifier.height(20.dp)); Label("NET SPENDING BY PERIOD")
        }
        item {
            Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 14.dp, vertical = 16.dp)) {
                androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(160.dp)) {
                    val w = size.width; val h = size.height
                    // Each of the six periods gets an equal slot, and each bar fills 55% of its
                    // slot; gap is half the leftover space, which centres the bar. For w=600: slot
                    // 100, bw 55, gap 22.5.
                    val bw = w / months.size * 0.55f
                    val gap = (w / months.size - bw) / 2
                    // Canvas y grows downward, so a value's height is subtracted from h to place
                    // it above the bottom edge.
                    val limitY = h - (s.monthLimit / maxV).toFloat() * h
                    drawLine(track, Offset(0f, limitY), Offset(w, limitY), 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f)))
                    months.forEachIndexed { i, (_, v, off) ->
                        val barH = (v / maxV).toFloat() * h
                        val x = i * (w / months.size) + gap
                        drawRoundRect(
                            (if (off == 0) primary else primary.copy(alpha = 0.4f)),
                            topLeft = Offset(x, h - barH), size = Size(bw, barH),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f, 4f)
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Each label gets an equal weight, so the labels line up under the equal-width
                // canvas slots above them; the current period's label is drawn at full strength.
                Row(Modifier.fillMaxWidth()) {
                    months.forEach { (l, _, off) ->
                        Text(l, style = androidx.compose.ui.text.TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = if (off == 0) muted else muted.copy(alpha = 0.6f)), modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                    }
                }
            }
        }
        item {
            Spacer(Modifier.height(10.dp))
            Text("Dashed line = monthly limit (${inr(s.monthLimit)}).", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
        }

        item { Spacer(Modifier.height(24.dp)); Label("CURRENT vs PREVIOUS PERIOD") }
        item {
            StatRow("Spent — this period", inr(cur), inr(prev), InkGhost)
            StatRow("Income — this period", inr(Store.income(0)), inr(Store.income(1)), InkGhost)
            // This label turns InkBad whenever any debt was added on cards this period.
            StatRow("Debt added — this period", inr(Store.onCards(0)), inr(Store.onCards(1)), if (Store.onCards(0) > 0) InkBad else InkGhost)
            StatRow("Paid off debt — this period", inr(Store.cardBillsPaid(0)), inr(Store.cardBillsPaid(1)), InkGhost)
            StatRow("Money came back", inr(Store.refunds(0)), inr(Store.refunds(1)), InkGhost)
            StatRow("Net spent", inr(Store.net(0)), inr(Store.net(1)), InkGhost)
        }

        item { Spacer(Modifier.height(24.dp)); Label("ZERO SPEND") }
        // Categories with no spending in the current period, with what they took last period
        val none = Store.CATS.filter { Store.catSpent(it, 0) <= 0.0 }
        // Rows are built by index into the filtered list, and each shows last period's amount for
        // that category next to a zero.
        items(none.size) { ListRow(none[it], "Last period ${inr(Store.catSpent(none[it], 1))}", inr(0.0)) }
        item { Spacer(Modifier.height(24.dp)); Label("CARDS TODAY VS. LAST PERIOD") }
        // Rows are keyed by card id, so ids must be unique: LazyColumn rejects duplicate keys.
        val cards = Store.cards.toList()
        items(cards, key = { it.id }) { c ->
            val mine = Store.expenses.filter { it.cardId == c.id }
            val now = Store.cardUsed(c, 0)
            val prev = Store.cardUsed(c, 1)
            // Only the exact string "credit" counts as a credit card; any other type is shown as
            // DEBIT.
            val isCC = c.type == "credit"
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(c.name, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(7.dp))
                        RoundPill(if (isCC) "CREDIT" else "DEBIT")
                    }
                    Spacer(Modifier.height(3.dp))
                    Text("${Mono(inr(now))} now  ·  ${Mono(inr(prev))} last  ·  ${mine.size} txns", style = MaterialTheme.typography.labelSmall)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A "+" prefix and InkBad appear only when usage rose. For example, now 5000
                    // and prev 3000 gives "+" plus inr(2000), while now 3000 and prev 5000 passes
                    // -2000 to inr and shows it in GoodColor.
                    Text((if (now <= prev) "" else "+") + inr(now - prev), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, color = if (now <= prev) GoodColor else InkBad)
                    Text("vs last period", fontSize = 11.sp, color = InkGhost)
                }
            }
            Hairline()
        }

        // This call runs inside the LazyColumn content, so whatever it adds appears after the card
        // rows.
        moreInsights()
    }
}

/**
 * Bold, tightly spaced title text in the onSurface colour; its size is given in sp and defaults to
 * 24.
 */
@Composable
private fun Heading(text: String, size: Int = 24) {
    Text(text, fontSize = size.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp, color = MaterialTheme.colorScheme.onSurface)
}

/** Small capitals over a block. */
@Composable
private fun Label(text: String) {
    Text(text, Modifier.padding(bottom = 8.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A figure for this period beside last period's; [tint] colours the label. */
@Composable
private fun StatRow(label: String, now: String, prev: String, tint: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp, color = tint)
        Text(now, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Giving the previous figure a fixed 96dp, right-aligned column makes those figures line
        // up from row to row, while the label takes all the remaining width.
        Text(prev, Modifier.width(96.dp), fontFamily = FontFamily.Monospace, fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
    }
    Hairline()
}

@Composable
private fun RoundPill(text: String) {
    // RoundedCornerShape(50) rounds the corners by 50% of the pill's size, which turns the ends
    // into full semicircles.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primaryContainer)
        .padding(horizontal = 7.dp, vertical = 2.dp), fontSize = 10.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
}
