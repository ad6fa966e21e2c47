package app.velletra

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.velletra.engine.Account
import app.velletra.engine.Statement

@Composable
fun LazyItemScope.StatementItems(
    isCard: Boolean,
    st: Statement,
    acc: Account,
    sel: MutableIntState
) = Column {
    // Opening and closing balances are shown for bank accounts only, not for cards.
    if (!isCard) st.opening?.let { ListRow("Opening balance", right = inr(it)) }
    // Spent or Purchases is always shown, even at zero, unlike the rows below.
    ListRow(
        title = if (isCard) "Purchases" else "Spent",
        right = inr(st.spent)
    )
    // A card labels this amount "Cashback and refunds", a bank account just "Refunds".
    if (st.refunds > 0) ListRow(
        if (isCard) "Cashback and refunds" else "Refunds",
        right = inr(st.refunds)
    )
    // Each of these rows appears only when its total is above zero, so zero or negative totals
    // leave no row.
    if (st.income > 0) ListRow("Money in from others", right = inr(st.income))
    if (st.ownIn > 0) ListRow(
        "Moved in from your accounts",
        right = inr(st.ownIn)
    )
    if (st.ownOut > 0) ListRow(
        "Moved to your own accounts or pot",
        right = inr(st.ownOut)
    )
    if (st.cardBills > 0) ListRow("Credit card bills paid", right = inr(st.cardBills))
    if (st.walletTopups > 0) ListRow("Wallet top-ups", right = inr(st.walletTopups))
    if (!isCard) st.closing?.let { ListRow("Closing balance", right = inr(it)) }
    // The limit comes from the account, not the statement, so it is the same whichever statement
    // is selected.
    if (isCard) acc.availLimit?.let {
        ListRow(
            "Available limit (last message)",
            right = inr(it)
        )
    }
    // The overall balance is only shown for bank accounts and when the selection is not the first entry.
    if (!isCard && acc.balance != null && sel.intValue != 0) {
        // The condition above has already ruled out a null balance.
        Muted("Latest known balance overall: " + inr(acc.balance!!), Modifier.padding(top = 4.dp))
    }
}
