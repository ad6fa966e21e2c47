/*
 * Shows a two-column table that pairs each personal detail kept on the device with the token that
 * replaces it in what is sent. Header cells and each pair row split their width equally, so the
 * columns line up. An empty list shows a single message chosen by the mask level.
 */
package app.velletra

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velletra.engine.MaskLevel
import app.velletra.engine.MaskPair

@Composable
fun ColumnScope.PrivacyColumnContent(pairs: List<MaskPair>, level: MaskLevel, scheme: ColorScheme) {
    Column(
        Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both headings use weight 1f, matching the two cells of every pair row below.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Muted("ON YOUR PHONE", Modifier.weight(1f), 11)
        Muted("SENT TO OPENAI", Modifier.weight(1f), 11)
    }
        // The message depends only on the level. With OFF it reads "Nothing is hidden.", and with
        // any other level it reads that none were found yet.
        if (pairs.isEmpty()) Muted(if (level == MaskLevel.OFF) "Nothing is hidden." else "No personal details found yet.", Modifier.padding(16.dp))
        // Only the first 14 pairs are listed
        pairs.take(14).forEach { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Kind label sits above the real value, which is cut to one line.
            Column(Modifier.weight(1f)) { Muted(kindName(p.kind), Modifier, 11); Text(p.real, fontSize = 14.sp, maxLines = 1) }
            Box(Modifier.weight(1f)) {
            // Token is drawn monospace on a chip tinted with the primary color at 12% alpha.
            Text(
            p.token,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(scheme.primary.copy(alpha = .12f)).padding(horizontal = 8.dp, vertical = 4.dp).enter(0),
            color = scheme.primary,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp
        )
            }
        }
    }
}
}
