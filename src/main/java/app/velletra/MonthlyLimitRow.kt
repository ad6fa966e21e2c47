/*
 * Shows a numeric field for the monthly limit and a slider for the warning share, each reading the
 * given Settings and handing set a copy with one field changed.
 */
package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The monthly limit and the share of it at which you are warned. */
@Composable
internal fun MonthlyLimitRow(settings: Settings) {
  Column(modifier = Modifier.padding(top = 14.dp)) {
    ListRow("Monthly limit", "What you mean to spend in a salary month") {
      LineNum(settings.monthLimit) { v -> set { it.copy(monthLimit = v) } }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      Text("Warn me at")
      Muted("${settings.warnPct}%", size = 15)
    }
    // The slider spans 50 to 95, so warnPct lands on a multiple of 5 in that range; a drag to 72.4
    // gives 72.4 / 5 = 14.48, which rounds to 14 and times 5 gives 70.
    Slider(
      value = settings.warnPct.toFloat(),
      // Snap the threshold to steps of 5 percent
      onValueChange = { v -> set { s -> s.copy(warnPct = (Math.round(v / 5f) * 5)) } },
      valueRange = 50f..95f,
    )
  }
}
