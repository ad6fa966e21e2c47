/*
 * Adds a button that feeds four fixed sample messages into Store.ingest under sender "TEST". A
 * toast then reports how many were accepted.
 */
package app.velletra

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MessagesHelp(ctx: Context) {
    OutlinedButton(
        onClick = {
            val now = System.currentTimeMillis()
            val samples: List<String> = listOf(
                "Rs 800.00 debited from A/c XX4521 on 10-11-26 to HPCL PETROL PUMP via UPI. Ref 6123984. -SBI",
                "INR 349.00 spent on Axis Bank Card XX1234 at ZOMATO on 10-Nov-26. Avl limit INR 61,200.",
                "INR 499.00 credited to your Axis Bank Card XX1234 on 10-Nov-26 towards MYNTRA refund.",
                "Rs 1,000.00 transferred to Jupiter pot from A/c XX4521 on 10-11-26."
            )
            var n = 0
            // Each sample gets its own timestamp, 61 seconds apart.
            samples.forEachIndexed { i, body ->
                if (Store.ingest("TEST", body, i * 61000L + now) != null) {
                    // Only a non-null result from ingest counts, so the toast can report fewer
                    // than four. The third sample, for example, is stamped now plus 122000 ms.
                    n++
                }
            }
            Toast.makeText(ctx, "Added $n sample messages", Toast.LENGTH_SHORT).show()
        }
    ) {
        Text(text = "Add sample messages")
    }
}
