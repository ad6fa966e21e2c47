/*
 * Renders the SMS controls inside a lazy list item: a permission button until access is granted,
 * scan and rebuild buttons that report through toasts, and status text built from Store counts.
 */
package app.velletra

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.MessagesActions(
    smsOk: Boolean,
    askPerms: () -> Unit,
    ctx: Context
) {
    Column(
        Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The permission button disappears once smsOk is true, and the two buttons below stay
        // disabled until then.
        if (!smsOk) Button(askPerms) { Text("Allow reading bank messages" , maxLines = 1,  autoSize = TextAutoSize.StepBased(minFontSize = 10.sp) ) }
        // The 90 goes with the "3 months" wording in both the label and the toast, so change them
        // together; n is whatever count Importer passes to the callback.
        OutlinedButton({ Importer.scan(ctx, true, 90) { n ->
            Toast.makeText(ctx, "Read the last 3 months: $n new payments", Toast.LENGTH_LONG).show()
        } }, enabled = smsOk) { Text("Read the last 3 months of messages" , maxLines = 1,  autoSize = TextAutoSize.StepBased(minFontSize = 10.sp) ) }
        // The toast appears as soon as Store.rebuild() returns.
        OutlinedButton({ Store.rebuild(); Toast.makeText(ctx, "Re-checked all messages. Your tags were kept.", Toast.LENGTH_LONG).show() },
            enabled = smsOk) { Text("Re-check all messages" , maxLines = 1,  autoSize = TextAutoSize.StepBased(minFontSize = 10.sp) ) }
        // Entries flagged cash are left out of the count.
        val paymentCount = Store.txns.count { !it.cash }
        Muted("Messages are read when the app opens and when a new one arrives. $paymentCount payments stored, ${Store.skippedCount.value} messages ignored (codes, offers, reminders).")
        Muted("Reads only messages that look like a debit or credit. Nothing leaves the phone.")
    }

}
