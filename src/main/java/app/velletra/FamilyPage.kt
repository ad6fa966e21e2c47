package app.velletra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velletra.engine.Kid
import app.velletra.engine.Pocket
import app.velletra.engine.PocketPay
import app.velletra.engine.PocketPlan
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Pocket money: a card per kid for the parent, and the kid's own view once a plan has come in. */
@Composable
fun FamilyPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val payFor = remember { mutableStateOf<Kid?>(null) }
    val adding = remember { mutableStateOf<Kid?>(null) }
    // Pocket counts in epoch-days.
    val today = Together.today()
    val plan = Together.plan
    val kids = Together.kids
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        item {
            TextButton(onClick = onBack) { Text("‹ Home", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            ScreenHeader("Family", "Pocket money")
        }
        if (plan != null) item {
            Card(Modifier.padding(bottom = 12.dp).enter(0)) { FamilyPageSpendingContent(plan, Together.report(plan), today, ctx) }
        }
        items(kids.size) { i ->
            val k = kids[i]
            Card(Modifier.padding(bottom = 12.dp).enter(i + 1)) {
                FamilyPageCardContent(k, Pocket.due(k, today, Together::day), today, i, ctx, payFor, adding)
            }
        }
        item {
            if (plan == null || kids.isNotEmpty()) {
                OutlinedButton({ adding.value = Kid(Together.newId("k"), "", startDay = today) }) { Text("+ Add a kid") }
                Muted("Family code ${Together.familyCode}: tell it to your kids once, in person. " +
                    "Their phone asks for it when they open the plan you send.", Modifier.padding(top = 8.dp))
            }
            YouButton()
        }
    }

    payFor.value?.let { k ->
        AlertDialog(
            onDismissRequest = { payFor.value = null },
            title = { Text("Did you pay ${k.name}?") },
            text = { Text("${inr(k.pocket)} pocket money") },
            confirmButton = {
                TextButton({
                    Together.putKid(k.copy(paid = listOf(PocketPay(System.currentTimeMillis(), k.pocket, "UPI")) + k.paid))
                    payFor.value = null
                }) { Text("Yes, paid") }
            },
            dismissButton = { TextButton({ payFor.value = null }) { Text("Not yet") } },
        )
    }
    adding.value?.let { k -> KidDialog(k) { adding.value = null } }
    NameDialog()
}

@Composable
private fun KidDialog(k0: Kid, close: () -> Unit) {
    var k by remember { mutableStateOf(k0) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (k0.name.isBlank()) "Add a kid" else "Edit ${k0.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TxtField("Name", k.name) { k = k.copy(name = it.trim()) }
                TxtField("Their UPI ID", k.upi) { k = k.copy(upi = it.trim()) }
                NumField("Pocket money", k.pocket) { k = k.copy(pocket = it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Every week (off: every month)", Modifier.weight(1f))
                    Switch(k.weekly, { k = k.copy(weekly = it) })
                }
            }
        },
        confirmButton = { TextButton({ Together.putKid(k); close() }, enabled = k.name.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(close) { Text("Cancel") } },
    )
}

/** The kid's "Send report" button label. */
@Composable
fun FamilyPageButtonContent(plan: PocketPlan) {
    Text("Send report to ${plan.parent.substringBefore(' ')}", textAlign = TextAlign.Center)
}

/** An epoch-day as "Mon 5 Aug". */
fun dayLabel(day: Long): String {
    val d = LocalDate.ofEpochDay(day)
    return d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + d.dayOfMonth + " " +
        d.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
}
