/*
 * Shared Compose building blocks for screens: a full-width rule, muted and heading text, a list
 * row with optional right-side text and slot, and three input fields. Each input field keeps its
 * own text state, seeded once from the initial value. The two numeric fields strip every non-digit
 * character before reporting, so callers receive whole non-negative numbers as Double, with 0.0
 * for empty input. The file also formats epoch milliseconds as a short day-month label and
 * rewrites a stored card by id.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun Hairline() {
    // A 1dp bar filled with the outline color; ListRow and LineNum both draw it as their bottom
    // rule.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outline)
    )
}

@Composable
fun Muted(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 13
) {
    // size is taken as sp, so the default 13 gives 13sp text.
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = size.sp
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 30.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

@Composable
fun ScreenHeader(eyebrow: String, title: String) {
    Column(modifier = Modifier.padding(bottom = 14.dp)) {
        Muted(eyebrow)
        Text(title, style = MaterialTheme.typography.headlineMedium)
    }
}

@Composable
fun ListRow(
    title: String,
    sub: String? = null,
    right: String? = null,
    rightColor: Color = Color.Unspecified,
    content: (@Composable () -> Unit)? = null
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title column whatever width the right text and content slot
            // leave, so long titles wrap instead of pushing them off the row.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text(title)
                if (sub != null) Muted(sub)
            }
            if (right != null) {
                Text(
                    right,
                    color = if (rightColor == Color.Unspecified)
                        MaterialTheme.colorScheme.onSurfaceVariant else rightColor
                )
            }
            content?.invoke()
        }
        Hairline()
    }
}

/** Borderless number field with a rule underneath; accepts digits only. */
@Composable
fun LineNum(
    value: Double,
    modifier: Modifier = Modifier,
    width: Dp = 104.dp,
    onChange: (Double) -> Unit
) {
    // The text is remembered from the first value only, so later changes to value from the caller
    // do not update the field. Nonzero values are rounded to whole numbers, e.g. 12.6 shows as
    // "13". A value of 0.0 starts empty so the "0" placeholder shows.
    var s by remember { mutableStateOf(if (value == 0.0) "" else Math.round(value).toString()) }
    val c = MaterialTheme.colorScheme.onSurface
    Column(modifier = modifier.width(width)) {
        BasicTextField(
            value = s,
            onValueChange = {
                s = it.filter(Char::isDigit)
                onChange(s.toDoubleOrNull() ?: 0.0)
            },
            singleLine = true,
            textStyle = TextStyle(color = c, fontSize = 16.sp, textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(c),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The grey "0" placeholder is drawn only while the text is empty, and before
                    // inner so the editable text sits over it.
                    if (s.isEmpty()) {
                        Text("0", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                    }
                    inner()
                }
            }
        )
        Spacer(Modifier.height(3.dp))
        Hairline()
    }
}

@Composable
fun NumField(label: String, value: Double, modifier: Modifier = Modifier, onChange: (Double) -> Unit) {
    // Same one-time seeding, rounding and digit filter as LineNum, but in an outlined field with a
    // label.
    var s by remember { mutableStateOf(if (value == 0.0) "" else Math.round(value).toString()) }
    OutlinedTextField(
        value = s,
        onValueChange = { s = it.filter(Char::isDigit); onChange(s.toDoubleOrNull() ?: 0.0) },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier
    )
}

@Composable
fun TxtField(label: String, value: String, modifier: Modifier = Modifier, numbers: Boolean = false, onChange: (String) -> Unit) {
    // Unlike the numeric fields, input passes through unfiltered. numbers=true only changes the
    // keyboard type, so non-digit characters can still reach onChange.
    var s by remember { mutableStateOf(value) }
    OutlinedTextField(
        value = s, onValueChange = { s = it; onChange(it) },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (numbers) KeyboardType.Number else KeyboardType.Text),
        modifier = modifier
    )
}

// ── formatting ----------------------------------------------------------

fun shortDate(t: Long): String {
    // Uses the device's time zone, so the same instant can fall on a different day on devices in
    // other zones.
    val d = java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    // The month name is always English short form, whatever the device locale, and the day has no
    // leading zero; e.g. the 3rd of March gives "3 Mar".
    return "${d.dayOfMonth} ${d.month.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH)}"
}

fun updateCard(id: String, f: (CreditCard) -> CreditCard) {
    // Only the first card with a matching id is replaced. An unknown id gives -1, so nothing
    // changes.
    val i = Store.cards.indexOfFirst { it.id == id }
    // Store.save is called only when a card was actually replaced.
    if (i >= 0) { Store.cards[i] = f(Store.cards[i]); Store.save() }
}
