package app.velletra

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    private var stoppedAt = 0L
    /**
     * Registered as a field because result launchers must exist before the activity is started.
     */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) { AskBus.locked = false; Memes.onAppOpen() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val scale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        // An animator scale of 0 means animations are turned off system-wide.
        Motion.reduce = scale == 0f
        Store.init(this)
        Agents.init(this)
        Memes.init(this)
        Together.init(this)
        Daily.schedule(this)
        // Routing is recorded before the lock check, so it takes effect once unlocked.
        handleIntent(intent)
        if (Agents.store.lockOn) { AskBus.locked = true; askUnlock() } else Memes.onAppOpen()
        setContent { App() }
    }

    // The app is opened again (for example from a widget tap) while it is already
    // running. This is where we apply any "go" routing; onCreate only runs on a
    // cold start.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStop() {
        super.onStop(); stoppedAt = System.currentTimeMillis()
        // Keep the home-screen widgets fresh whenever the user leaves the app.
        Widgets.refresh(this)
    }

    override fun onStart() {
        super.onStart()
        // Lock after being away a while, re-check the phone lock, and run occasion memes.
        val away = stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > 30_000
        if (Agents.store.lockOn && away) { AskBus.locked = true; askUnlock() }
        else if (away) Memes.onAppOpen()
    }

    // Ask the phone/fingerprint and only reveal on a real unlock.
    fun askUnlock() {
        val km = getSystemService(KeyguardManager::class.java)
        // With no secure screen lock there is nothing to confirm, so the app reveals directly.
        if (!km.isDeviceSecure) { AskBus.locked = false; Memes.onAppOpen(); return }
        try { unlock.launch(km.createConfirmDeviceCredentialIntent("MoneyTrail", "Unlock to see your money")) }
        catch (e: Exception) { AskBus.locked = false }
    }

    private fun handleIntent(i: Intent?) {
        // Consume "opened from a widget" routing so re-delivered intents stay harmless.
        when (i?.getStringExtra("go")) {
            "tag" -> AskBus.showTag = true
            "cash" -> { AskBus.tabRequest = 0; AskBus.cashRequest = true }      // Home + Cash
            "maya" -> AskBus.tabRequest = 2                                     // Chat tab
            else -> Unit
        }
        // The extra is removed so a stored or re-delivered intent does not route twice.
        i?.removeExtra("go")

        // Any non-launcher intent goes to Together; once it is handled, consume it.
        if (i != null && i.action != Intent.ACTION_MAIN && Together.receive(this, i)) {
            AskBus.showTag = false          // a received file wins over the tagger
            // Resetting the action to MAIN keeps Together from receiving the same intent again
            // through getIntent.
            i.action = Intent.ACTION_MAIN  // consume
        }
    }
}
