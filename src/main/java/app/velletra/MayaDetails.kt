/*
 * Shows the AI tagging settings. A switch row is always shown. While settings.aiOn is true it also
 * shows a masked key field, a daily-limit row, today's usage and a key test. Key edits go to local
 * state for display and to settings through set, trimmed. The test calls Ai.call on a worker
 * thread and posts its outcome back to local state on the main looper.
 */
package app.velletra

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun MayaDetails(settings: Settings) {
    // Seeded once from settings.openAiKey, so the field keeps exactly what was typed while the
    // saved copy is trimmed.
    val (aiKey, setAiKey) = remember { mutableStateOf(value = settings.openAiKey) }
    // An empty result hides the result line below.
    val (aiTestResult, setAiTestResult) = remember { mutableStateOf(value = "") }
    Column {
        ListRow(
            title = "Use AI for new shops",
            sub = "${Ai.modelName()}. Only the shop name is sent."
        ) {
            // SetupScreenAiSwitch returns a composable, which the trailing call invokes here.
            SetupScreenAiSwitch(settings)()
        }
        if (settings.aiOn) {
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = aiKey,
                onValueChange = {
                    setAiKey(it)
                    set { st -> st.copy(openAiKey = it.trim()) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "OpenAI key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            ListRow(
                title = "Most AI calls per day"
            ) {
                SetupScreenDailyLimit(settings)()
            }
            // LocalDate.toString gives an ISO date. A count stored under any other day shows as 0,
            // but nothing is reset here.
            val today = LocalDate.now().toString()
            Muted(
                text = "Used today: " + (if (settings.aiDay == today) settings.aiCalls else 0) + " of " + settings.aiDailyLimit,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The button is enabled only when the typed key is not blank. Whitespace alone keeps
            // it disabled.
            OutlinedButton(
                onClick = {
                    setAiTestResult("Testing…")
                    val handler = Handler(Looper.getMainLooper())
                    // The test call runs off the main thread; the result is posted back to it.
                    Thread {
                        // A non-null tag means the call succeeded. Otherwise msg carries the
                        // reason shown after "Failed:".
                        val (tag, msg) = Ai.call("Swiggy")
                        // Posting to the main looper makes the state update run on the UI thread.
                        handler.post {
                            setAiTestResult(if (tag != null) "Works. Swiggy was tagged $tag." else "Failed: $msg")
                        }
                    }.start()
                },
                enabled = aiKey.isNotBlank()
            ) {
                Text(text = "Test key")
            }
            if (aiTestResult.isNotBlank()) {
                Text(
                    text = aiTestResult,
                    modifier = Modifier.padding(top = 8.dp),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // This note is shown whether or not AI is on.
        Muted(
            text = "Asked once per new shop, then remembered. The key is kept in this app's private storage on the phone.",
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
