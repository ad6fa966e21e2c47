/*
 * Shows the statements screen: a row of period chips, then either a landing page with a month's
 * cash view and every account grouped by type, or one open account's statement with totals,
 * search, a direction filter, and CSV, PDF or share export. All period choices come from spans(),
 * which lists three month periods, "3 months", "This year" and an optional custom range from the
 * date range picker. One selected index picks the span for whichever page is showing. Opening an
 * account sets the open state, and that change is reported through onOpen and makes Back close the
 * account.
 */
package app.velletra

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.velletra.engine.Account
import app.velletra.engine.AcctType
import app.velletra.engine.StRow
import app.velletra.engine.Statement
import app.velletra.engine.Statements
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

/**
 * Builds a label such as "Mar 2024" from the start date of the period at this offset, with month
 * names always in English.
 */
private fun monthLabel(offset: Int): String {
    val d = Store.periodStartDate(offset)
    return d.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + d.year
}

/**
 * Lists the choices in a fixed order: offsets 0, 1 and 2 at indexes 0 to 2, "3 months" at 3, "This
 * year" at 4, and the custom span at 5 when there is one. The open-ended spans end 1 ms past now,
 * so a transaction stamped at this millisecond still falls inside an end-exclusive range.
 */
private fun spans(custom: Span?): List<Span> {
    val zone = ZoneId.systemDefault()
    val end = System.currentTimeMillis() + 1
    val yearStart = LocalDate.now().withDayOfYear(1).atStartOfDay(zone).toInstant().toEpochMilli()
    return (0..2).map { Span(monthLabel(it), Store.periodRange(it)) } + listOf(
        Span("3 months", Store.periodRange(2).first to end),
        Span("This year", yearStart to end),
    ) + listOfNotNull(custom)
}

/**
 * Formats a day and short month, such as "5 Mar", in the device's zone, with no year.
 */
private fun dateText(t: Long): String {
    val d = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
    return d.dayOfMonth.toString() + " " +
        d.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
}

@Composable
fun StatementsView(onOpen: (Boolean) -> Unit = {}) {
    // The state object itself is kept so StatementItems can read and change the selected period,
    // not just receive a copy of it.
    val selState = remember { mutableIntStateOf(0) }
    var sel by selState
    var custom by remember { mutableStateOf<Span?>(null) }
    var picking by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Rows are filtered as follows: 0 keeps every row, 1 keeps rows with out set, and 2 (the "In"
    // chip) keeps the rest.
    var dir by remember { mutableIntStateOf(0) } // 0 all, 1 out, otherwise in
    val all = spans(custom)
    var open by remember { mutableStateOf<Account?>(null) }
    val acc = open
    // The index is clamped so that an index past the end of the list still picks an existing span,
    // and the last one at that.
    val span = all[sel.coerceIn(0, all.size - 1)]
    val acctOpen = acc != null
    // Tell the caller whether an account is open.
    androidx.compose.runtime.LaunchedEffect(acc) { onOpen(acctOpen) }
    // Back from an account returns to the account list.
    androidx.activity.compose.BackHandler(enabled = acctOpen) { open = null }
    val ctx = LocalContext.current
    // Save the open account's rows for the period to a CSV file the user places
    // with the system document picker.
    val csvSave = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null && acc != null)
            // If no stream can be opened, the call returns null and nothing is written.
            ctx.contentResolver.openOutputStream(uri)?.use {
                it.write(Export.csv(Store.statementRowsIn(Store.acctLabel(acc), span.range)).toByteArray())
            }
    }
    // And as a PDF statement.
    val pdfSave = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        if (uri != null && acc != null) {
            // Rows are fetched again when the file comes back, so the PDF matches the account and
            // period at save time.
            val rows = Store.statementRowsIn(Store.acctLabel(acc), span.range)
            val s = Statements.build(rows)
            ctx.contentResolver.openOutputStream(uri)?.use {
                Export.pdf(
                    it,
                    Store.acctLabel(acc) + " · " + span.label,
                    listOf(
                        "Spent " + inr(s.spent) + "   Card bills " + inr(s.cardBills) +
                            "   Moved out " + inr(s.ownOut) + "   Moved in " + inr(s.ownIn),
                        "Opening " + (s.opening?.let { inr(it) } ?: "-") +
                            "   Closing " + (s.closing?.let { inr(it) } ?: "-"),
                    ),
                    rows,
                )
            }
        }
    }

    // The period chips always come first; the rest of the list depends on whether an account is
    // open.
    LazyColumn(
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 28.dp),
    ) {
        item { periodHeader(all, sel, onSelect = { sel = it }, onPick = { picking = true }) }
        if (acc != null) {
            // The statement is rebuilt on each composition from the account's rows in the chosen
            // range.
            val st = Statements.build(Store.statementRowsIn(Store.acctLabel(acc), span.range))
            // Search by payee, tag or amount, together with the direction filter.
            val q = query.trim().lowercase()
            // Both sides of the amount match have commas removed, so "1250" and "1,250" find the
            // same formatted amount. An empty query keeps every row that passes the direction
            // filter.
            val shown = st.rows.filter {
                (dir == 0 || (dir == 1) == it.out) &&
                    (q.isEmpty() || it.payee.lowercase().contains(q) ||
                        (it.tag ?: "").lowercase().contains(q) || inr(it.amount).replace(",", "").contains(q.replace(",", "")))
            }
            val isCard = acc.type == AcctType.CREDIT_CARD
            item {
                accountHeader(acc, span, onClose = { open = null })
            }
            // The statement items also receive the selection state, so they can change the period
            // shown above.
            item { StatementItems(isCard, st, acc, selState) }
            item {
                exportButtons(ctx, acc, span, csvSave, pdfSave)
            }
            item { sectionDivider() }
            item { searchBar(q, dir, shown, st, onQueryChange = { query = it }, onDirChange = { dir = it }) }
            // The empty message comes before the (zero) rows, so the list shows only the message.
            if (shown.isEmpty()) item { emptyState(st, span) }
            items(shown.size) { statementRow(shown[it]) }
        } else {
            // Landing page: the cash view, then every account.
            val moff = sel.coerceAtMost(2)
            val cv = Store.cashView(moff)
            // The card appears only when a single month chip is selected, even though the cash
            // view at moff was already computed.
            if (sel <= 2) item { cashCard(moff, cv) }
            val groups = listOf(
                AcctType.CREDIT_CARD to "Credit cards",
                AcctType.BANK to "Bank accounts",
                AcctType.POT to "Pot",
                AcctType.DEBIT_CARD to "Debit cards",
                AcctType.WALLET to "Wallets",
            )
            // Groups appear in the order listed above, and a type with no accounts gets neither a
            // title nor rows.
            groups.forEach { (type, title) ->
                val list = Store.accounts.filter { it.type == type }
                if (list.isNotEmpty()) {
                    item { groupTitle(title) }
                    // Rows are keyed by account id, so list items follow their accounts when the
                    // list changes.
                    items(list.size, key = { list[it].id }) { i ->
                        accountRow(list[i], span, onClick = { open = list[i] })
                    }
                }
            }
            item { bottomSpacer() }
        }
    }
    if (picking) {
        // This state belongs to the dialog's composition, so each opening of the picker starts
        // with no dates selected.
        val st = androidx.compose.material3.rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val s = st.selectedStartDateMillis
                        val e = st.selectedEndDateMillis ?: s
                        if (s != null && e != null) {
                            val z = ZoneId.systemDefault()
                            // The picker reports dates as UTC midnights. Each one is read back as
                            // a calendar date in UTC and then placed at the local start of that
                            // day.
                            val start = Instant.ofEpochMilli(s).atZone(ZoneOffset.UTC)
                                .toLocalDate().atStartOfDay(z).toInstant().toEpochMilli()
                            // The end is exclusive, at the local midnight after the last picked
                            // day. Picking the 3rd to the 5th gives a range from the 3rd 00:00 to
                            // the 6th 00:00, and picking only a start date covers that single day.
                            val end = Instant.ofEpochMilli(e).atZone(ZoneOffset.UTC)
                                .toLocalDate().plusDays(1).atStartOfDay(z).toInstant()
                                .toEpochMilli()
                            // The label subtracts 1 ms from the end so it names the last included
                            // day ("3 Mar – 5 Mar") and not the next one.
                            custom = Span("${dateText(start)} – ${dateText(end - 1)}", start to end)
                            // The custom span is always last in the list, so this selects it, at
                            // index 5.
                            sel = spans(custom).size - 1
                        }
                        picking = false
                    },
                    enabled = st.selectedStartDateMillis != null,
                ) { applyLabel() }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { cancelLabel() } },
        ) {
            DateRangePicker(state = st, modifier = Modifier.weight(1f),
                title = { rangeTitle() })
        }
    }
}

/**
 * Gives the singular display name for each account type; because the when has no else, adding a
 * type to AcctType means adding a case here.
 */
fun typeLabel(t: AcctType) = when (t) {
    AcctType.BANK -> "Bank account"
    AcctType.POT -> "Savings pot"
    AcctType.CREDIT_CARD -> "Credit card"
    AcctType.DEBIT_CARD -> "Debit card"
    AcctType.WALLET -> "Wallet"
}

/** The period chips, then a chip that opens the range picker. */
@Composable
private fun periodHeader(all: List<Span>, sel: Int, onSelect: (Int) -> Unit, onPick: () -> Unit) {
    // The row scrolls sideways, so every chip stays reachable on narrow screens.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Callbacks pass the chip's index, which is the same index StatementsView uses into its
        // span list.
        all.forEachIndexed { i, s -> FilterChip(selected = i == sel, onClick = { onSelect(i) }, label = { Text(s.label) }) }
        // This chip is never shown as selected; once a range is applied, the custom span's own
        // chip shows as selected.
        FilterChip(selected = false, onClick = onPick, label = { Text("Pick range") })
    }
}

@Composable
private fun accountHeader(acc: Account, span: Span, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A line such as "Credit card •••• 1234 · Mar 2024", where the last-four part is left
            // out when unknown.
            Muted(typeLabel(acc.type) + (acc.last4?.let { " •••• $it" } ?: "") + " · " + span.label)
            Text(Store.acctLabel(acc), style = MaterialTheme.typography.headlineSmall)
        }
        TextButton(onClick = onClose) { Text("All accounts") }
    }
}

/** Save the rows as CSV or PDF to a picked file, or share them as text. */
@Composable
private fun exportButtons(
    ctx: Context, acc: Account, span: Span,
    csvSave: ActivityResultLauncher<String>, pdfSave: ActivityResultLauncher<String>,
) {
    // This base name is reused for both suggested file names and for the share title.
    val name = Store.acctLabel(acc) + " " + span.label
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { csvSave.launch("$name.csv") }, Modifier.weight(1f)) { Text("CSV") }
        OutlinedButton(onClick = { pdfSave.launch("$name.pdf") }, Modifier.weight(1f)) { Text("PDF") }
        // Sharing reads the rows again and sends them as CSV text, without the PDF's summary
        // lines.
        OutlinedButton(onClick = {
            Export.share(ctx, name, Export.csv(Store.statementRowsIn(Store.acctLabel(acc), span.range)))
        }, Modifier.weight(1f)) { Text("Share") }
    }
}

@Composable
private fun sectionDivider() {
    Box(Modifier.padding(vertical = 14.dp)) { Hairline() }
}

/** Search by payee, tag or amount, and the all / out / in filter [d]; the field keeps its own state. */
@Composable
private fun searchBar(q: String, d: Int, shown: List<StRow>, st: Statement, onQueryChange: (String) -> Unit, onDirChange: (Int) -> Unit) {
    // This value only seeds the field. After that the field keeps the raw typed text, while the
    // caller receives every edit and trims and lowercases it for matching.
    var text by rememberSaveable { mutableStateOf(q) }
    Column {
        OutlinedTextField(
            value = text, onValueChange = { text = it; onQueryChange(it) },
            label = { Text("Search payee, tag or amount") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The chip index is the direction code: 0 All, 1 Out, 2 In.
            listOf("All", "Out", "In").forEachIndexed { i, l ->
                FilterChip(selected = d == i, onClick = { onDirChange(i) }, label = { Text(l) })
            }
            Spacer(Modifier.weight(1f))
            // The count compares rows after search and direction filtering with every row in the
            // period.
            Muted("${shown.size} of ${st.rows.size}")
        }
    }
}

@Composable
private fun emptyState(st: Statement, span: Span) {
    // Tells an empty period apart from a search or filter that excludes every row.
    Muted(if (st.rows.isEmpty()) "No transactions in ${span.label}." else "Nothing matches your search.",
        Modifier.padding(vertical = 20.dp), size = 15)
}

@Composable
private fun statementRow(r: StRow) {
    // Rows going out keep the default color with a minus sign, and rows coming in get a plus and
    // OkColor. The subtitle skips a missing tag or balance, so no empty separators appear.
    ListRow(
        r.payee.ifBlank { "Unknown" },
        listOfNotNull(shortDate(r.time), r.tag, r.bal?.let { "Balance " + inr(it) }).joinToString(" · "),
        (if (r.out) "-" else "+") + inr(r.amount),
        if (r.out) Color.Unspecified else OkColor,
    )
}

/** Where the period's money went: spent on cards and from accounts, and the cash that left the accounts; the month's summary to share. */
@Composable
private fun cashCard(moff: Int, cv: Statements.CashView) {
    Card(Modifier.padding(bottom = 8.dp)) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Muted("Cash view · " + monthLabel(moff))
            ListRow("Spent", right = inr(cv.spent))
            ListRow("On cards", right = inr(cv.onCards))
            ListRow("From accounts", right = inr(cv.fromAccounts))
            ListRow("Card bills paid", right = inr(cv.cardBills))
            ListRow("Cash out of your accounts", right = inr(cv.cashOut))
            val ctx = LocalContext.current
            // Shares the summary for the same month offset the card shows.
            TextButton(onClick = { Share.send(ctx, moff) }) { Text("Share month") }
        }
    }
}

@Composable
private fun groupTitle(title: String) = SectionTitle(title)

@Composable
private fun accountRow(acc: Account, span: Span, onClick: () -> Unit) {
    // Counting queries the store for each account row on each composition, for the same span as
    // the chips.
    val n = Store.statementRowsIn(Store.acctLabel(acc), span.range).size
    // A card shows its available limit, any other account its balance.
    val amount = if (acc.type == AcctType.CREDIT_CARD) acc.availLimit else acc.balance
    // The whole row is clickable and opens this account's statement.
    Column(Modifier.clickable(onClick = onClick)) {
        ListRow(
            Store.acctLabel(acc),
            listOfNotNull(acc.last4?.let { "•••• $it" }, "$n in ${span.label}").joinToString(" · "),
            amount?.let { inr(it) },
        )
    }
}

@Composable
private fun bottomSpacer() = Spacer(Modifier.height(24.dp))

@Composable
private fun applyLabel() = Text("Apply")

@Composable
private fun cancelLabel() = Text("Cancel")

@Composable
private fun rangeTitle() = Text("Pick a range", Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp))
