package app.velletra

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Category spend row with its limit bar; a long press asks about that category's spend
@OptIn(ExperimentalFoundationApi::class)
fun HomeScreenCategoryItem(cats: List<Pair<String, Double>>): @Composable LazyItemScope.(Int) -> Unit = {
    val (c, v) = cats[it]
    val l = Store.catLimits[c] ?: 0.0
    Column(Modifier.combinedClickable(onLongClick = remember(c, v) {
        {
            // Keyed on c and v so a reused row never asks with stale values.
            AskBus.ask("Why is $c ${inr(v)} this month, and what could I cut?")
        }
    }, onClick = remember {
        {
        }
    }).padding(vertical = 11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Without a positive limit only the spend is shown.
            Text(c); Muted(if (l > 0) "${inr(v)} of ${inr(l)}" else inr(v), size = 15)
        }
        Spacer(Modifier.height(7.dp))
        // Ratio is spend over limit and can exceed 1, e.g. 1500 of 1000 gives 1.5f. A missing or
        // zero limit gives an empty bar. Over-limit rows use BadColor, others their row's series
        // color.
        LinearProgressIndicator(remember(l, v) {{ if (l > 0.0) (v / l).toFloat() else 0f }}, modifier = Modifier.fillMaxWidth().height(4.dp),
            color = if (l > 0 && v > l) BadColor else ChartColors.series(it))
    }
}
