/*
 * Lets the user enter the Maya address and token, and test the connection. Each edit updates the
 * field's own remembered text and also saves a normalized copy to settings through set, so the two
 * can differ. The test button calls Maya.health on a worker thread and posts its text back into
 * status, which is shown once it is non-blank.
 */
package app.velletra

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun MayaOptions(settings: Settings) {
    // These are seeded from settings only on first composition, so later changes to settings do
    // not reset the fields.
    var url by remember { mutableStateOf(settings.mayaUrl) }
    var tok by remember { mutableStateOf(settings.mayaToken) }
    var status by remember { mutableStateOf("") }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Muted("Maya runs Claude Code on your computer, where you are logged in to Claude. This phone only talks to it. Start it on the computer with maya/run.sh, then paste the address and token it prints.")
        TxtField("Maya address, for example http://192.168.1.43:8787", url, Modifier.fillMaxWidth()) { v ->
            url = v
            set { it.copy(mayaUrl = v.trim().trimEnd('/')) }
        }
        OutlinedTextField(
            value = tok,
            onValueChange = { v ->
                tok = v
                set { it.copy(mayaToken = v.trim()) }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Maya token") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedButton(
            {
                // This is shown at once and replaced when the check posts its result.
                status = "Checking\u2026"
                val h = Handler(Looper.getMainLooper())
                // Check the server off the main thread, then show the result on it
                Thread {
                    val r = Maya.health()
                    h.post { status = r }
                }.start()
            },
            enabled = url.isNotBlank(),
        ) {
            Text("Test connection")
        }
        // An empty status is the idle state, so nothing shows before the first test.
        if (status.isNotBlank()) {
            Text(status, fontWeight = FontWeight.SemiBold)
        }
        Muted("When you ask Maya something, a copy of your spending data goes to your own computer, with names, accounts and numbers masked first (see Maya \u203a Settings \u203a What goes to the AI). No message text. Claude Code itself then sends what it reads to Anthropic, as it always does.")
    }
}
