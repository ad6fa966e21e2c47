/*
 * Hosts the app's activity: it initialises the shared stores, turns "go" extras and non-launcher
 * intents into AskBus flags, and keeps the UI behind the device credential when the lock is on.
 * App reads those AskBus flags while composing to choose between the lock screen, an open page,
 * the tag screen or the tabbed content. TabBar draws the dock, and its taps feed back into the tab
 * state. onCreate runs the init calls before handleIntent and before reading the lock setting.
 * onStop records the time that onStart compares against to lock again after 30 seconds away.
 */
package app.velletra

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Tracks when the activity last stopped and owns the credential-prompt launcher; the routing and
 * lock flags it sets go to AskBus, which App reads.
 */
class MainActivity : ComponentActivity() {

    /**
     * Zero means the activity has not stopped since creation, so the first onStart after onCreate
     * never counts as a return; onCreate has already handled the lock.
     */
    private var stoppedAt = 0L
    /**
     * Registered as a field so it exists before the activity starts; only RESULT_OK unlocks, so a
     * cancelled prompt leaves AskBus.locked true and the lock screen showing.
     */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) { AskBus.locked = false; Memes.onAppOpen() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate; App later applies it again with bar styles that match the
        // theme.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A system animator scale of 0 means animations are off; Motion.reduce then makes the tab
        // crossfade snap and keeps the dock halo still.
        val scale = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        Motion.reduce = scale == 0f
        // Initialised before handleIntent and before Agents.store.lockOn is read below, since both
        // depend on these stores.
        Store.init(this)
        Agents.init(this)
        Memes.init(this)
        Together.init(this)
        Daily.schedule(this)
        // Runs before setContent so flags such as showTag or tabRequest are already set for the
        // first composition.
        handleIntent(intent)
        // With the lock on, the UI starts locked and Memes.onAppOpen waits for a successful
        // unlock; otherwise it runs right away.
        if (Agents.store.lockOn) { AskBus.locked = true; askUnlock() } else Memes.onAppOpen()
        // The meme strip is drawn over the app, anchored to the bottom.
        setContent { LittTheme { App(); MemeOverlay() } }
    }

    // The app is opened again (for example from a widget tap) while it is already
    // running. This is where we apply any "go" routing; onCreate only runs on a
    // cold start.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent instead of the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStop() {
        // The stop time lets onStart measure how long the user was away.
        super.onStop(); stoppedAt = System.currentTimeMillis()
        // Keep the home-screen widgets fresh whenever the user leaves the app.
        Widgets.refresh(this)
    }

    override fun onStart() {
        super.onStart()
        // Lock after being away a while, re-check the phone lock, and run occasion memes.
        val away = stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > 30_000
        // Example: stopped and started again 45 s later gives 45,000 > 30,000, so the app locks if
        // the lock is on, or otherwise runs Memes.onAppOpen again; a 20-second absence does
        // neither.
        if (Agents.store.lockOn && away) { AskBus.locked = true; askUnlock() }
        else if (away) Memes.onAppOpen()
    }

    // Ask the phone/fingerprint and only reveal on a real unlock.
    fun askUnlock() {
        val km = getSystemService(KeyguardManager::class.java)
        // With no screen lock set there is nothing to confirm, so the app unlocks directly and
        // runs the open-time memes.
        if (!km.isDeviceSecure) { AskBus.locked = false; Memes.onAppOpen(); return }
        // If the prompt can't open, the app stays locked and says so; "Unlock" asks again.
        try { unlock.launch(km.createConfirmDeviceCredentialIntent("MoneyTrail", "Unlock to see your money")) }
        catch (e: Exception) { Toast.makeText(this, "Couldn't open the phone's unlock: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /**
     * Turns the optional "go" extra into AskBus routing, then offers any non-launcher intent to
     * Together; a null intent passes through both steps without effect.
     */
    private fun handleIntent(i: Intent?) {
        // Consume "opened from a widget" routing so re-delivered intents stay harmless.
        when (i?.getStringExtra("go")) {
            "tag" -> AskBus.showTag = true
            "cash" -> { AskBus.showTag = false; AskBus.tabRequest = 0; AskBus.cashRequest = true }  // Home + Cash
            "maya" -> { AskBus.showTag = false; AskBus.tabRequest = 2 }                             // Chat tab
            else -> Unit
        }
        // Removing the extra means an intent that is delivered or read again, for example after
        // setIntent, does not route a second time.
        i?.removeExtra("go")

        // Any non-launcher intent goes to Together; once it is handled, consume it.
        if (i != null && i.action != Intent.ACTION_MAIN && Together.receive(this, i)) {
            AskBus.showTag = false          // a received file wins over the tagger
            i.action = Intent.ACTION_MAIN  // consume
        }
    }
}

/**
 * Draws either the lock screen or the main scaffold, choosing between them and among the
 * scaffold's contents from AskBus fields read while composing.
 */
@Composable
fun App() {
	val ctx = LocalContext.current

	// Flip system-bar icon contrast when the in-app theme flips.
	val dark = useDark()
	// Keyed on dark, so the bars are restyled only when the theme changes: the dark style gives
	// light icons and the light style dark icons, both over transparent bars.
	DisposableEffect(dark) {
		(ctx as? ComponentActivity)?.enableEdgeToEdge(
			statusBarStyle = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
			else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
			navigationBarStyle = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
			else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
		)
		// Nothing to undo; the next key change applies the other style.
		onDispose {}
	}

	// Kept as a MutableState object so AppTabContent reads the same state that the permission
	// callback writes.
	val smsOkState = remember { mutableStateOf(appSmsGranted(ctx)) }
	var smsOk by smsOkState
	// The result map is ignored; the flag is re-read from the system.
	val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
		smsOk = appSmsGranted(ctx)
	}
	// Passed whole to AppTabContent so its screens can switch tabs by writing intValue.
	val tabState = remember { mutableIntStateOf(0) }
	var tab by tabState

	// Keyed on smsOk: the scan starts when permission is present at first composition or once it
	// is granted.
	LaunchedEffect(smsOk) { if (smsOk) Importer.scan(ctx) }
	// Whenever transactions or group data change, tick off payments the
	// bank messages account for. One aggregated toast instead of one per payment.
	LaunchedEffect(Store.txns.size, Together.rev) {
		// matchBank returns how many payments it ticked off; zero shows nothing, 1 reads "1
		// payment" and 3 reads "3 payments".
		val n = Together.matchBank()
		if (n > 0) Toast.makeText(ctx, "Ticked off $n payment${if (n > 1) "s" else ""} from your bank messages", Toast.LENGTH_SHORT).show()
	}
	// Let other parts of the app switch to the Maya tab.
	LaunchedEffect(Unit) { AskBus.openMaya = { AskBus.showTag = false; tab = 2 } }
	// Reading tabRequest here makes it the effect key. The effect applies the request and clears
	// it to null, so a widget's "cash" request (0) switches tabs once, and the run for the null
	// key does nothing.
	val p = AskBus.tabRequest
	LaunchedEffect(p) { AskBus.tabRequest?.let { tab = it; AskBus.tabRequest = null } }
	// Any count above zero puts a dot on the Home tab.
	val pending = Store.pendingCount()
	val labels = listOf("Home", "Money", "Maya", "Insights", "More")

	// While locked, only the logo and the Unlock button are drawn; the early return skips the back
	// handlers and the scaffold, but the effects declared above are already in place.
	if (AskBus.locked) {
		Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
		Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
			Image(painterResource(R.drawable.app_logo), "MoneyTrail",
				Modifier.size(120.dp).clip(RoundedCornerShape(28.dp)))
				Text("MoneyTrail is locked", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
				// Asks for the device credential again, for example after the prompt was cancelled
				// or could not open.
				Button(onClick = { (ctx as? MainActivity)?.askUnlock() }) { Text("Unlock") }
			}
		}
		return
	}

	// System back closes an open page or the tag screen before leaving the app.
	BackHandler(AskBus.showTag) { AskBus.showTag = false }
	// Each handler is enabled only while its screen is open, so otherwise back falls through to
	// the default behaviour.
	BackHandler(AskBus.page != null) { AskBus.page = null }
	// While the tag screen shows, the dock highlights Home whatever the stored tab is.
	Scaffold(bottomBar = {
		TabBar(labels, if (AskBus.showTag) 0 else tab, pending > 0) {
			// A tab tap closes the page and the tag screen, since both take priority over the
			// tabs.
			AskBus.showTag = false; AskBus.page = null; tab = it
		}
	}, containerColor = MaterialTheme.colorScheme.background) { pad ->
		Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
			// Order: an open page, then the tag screen, then the tab content. "split" and "trip"
			// open GroupsPage without and with the trip flag, and any other non-null value opens
			// FamilyPage. The tabs crossfade and snap when Motion.reduce is set.
			val pg = AskBus.page
			if (pg != null) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start) {
				when (pg) { "split" -> GroupsPage(false) { AskBus.page = null }
					"trip" -> GroupsPage(true) { AskBus.page = null }
					else -> FamilyPage { AskBus.page = null } }
			}
			else if (AskBus.showTag) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start) {
				TextButton(onClick = { AskBus.showTag = false },
					modifier = Modifier.padding(start = 16.dp, top = 4.dp)) {
					Text("‹ Home", color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
				TagScreen()
			}
			else Crossfade(tab, animationSpec = if (Motion.reduce) snap() else spring(stiffness = 1500f), label = "tabs") { AppTabContent(launcher, smsOkState, tabState)(it) }
		}
	}
}

/**
 * Only RECEIVE_SMS decides smsOk; READ_SMS, requested with it, is not checked.
 */
private fun appSmsGranted(ctx: Context): Boolean =
	ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED

internal fun askPermissions(
	launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
	val p = mutableListOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
	// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
	// don't ask for it.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p += Manifest.permission.POST_NOTIFICATIONS
	// All permissions go in one request; the launcher's callback in App re-checks the grant.
	launcher.launch(p.toTypedArray())
}

/**
 * One slot per label, where index 2 is an empty placeholder under a raised circular Maya button;
 * selected picks the highlighted slot and hasPending adds a dot to Home.
 */
@Composable
fun TabBar(labels: List<String>, selected: Int, hasPending: Boolean, onSelect: (Int) -> Unit) {
	val cs = MaterialTheme.colorScheme
	// glow runs from 0 to 1 over 2400 ms and repeats; with Motion.reduce the target is 0, so it
	// stays at 0.
	val inf = androidx.compose.animation.core.rememberInfiniteTransition(label = "maya")
	val glow by inf.animateFloat(0f, if (Motion.reduce) 0f else 1f,
		androidx.compose.animation.core.infiniteRepeatable(androidx.compose.animation.core.tween(2400)),
		label = "glow")
	Box(Modifier.fillMaxWidth().background(cs.background).navigationBarsPadding()
		.padding(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 10.dp)) {
		// Floating pill dock — quiet row, elevated centre Maya button
		Row(
			Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(32.dp))
				.background(cs.surfaceVariant)
				.border(1.dp, cs.outline, RoundedCornerShape(32.dp)),
			verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
		) {
			labels.forEachIndexed { i, l ->
				val on = i == selected
				// Each slot animates its own tint between primary and onSurfaceVariant when the
				// selection changes.
				val tint by animateColorAsState(if (on) cs.primary else cs.onSurfaceVariant, label = "tint")
				Column(
					Modifier.weight(1f).fillMaxHeight().springClick { onSelect(i) },
					horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
				) {
					// The Maya slot keeps its weight and tap area but draws nothing, leaving space
					// for the raised button drawn over it.
					if (i == 2) Spacer(Modifier.size(1.dp)) // room for the floating Maya button
					else {
						Box(contentAlignment = Alignment.TopStart) {
							NavIcon(i, tint, 22.dp)
							// A 7 dp dot at the icon's top end, drawn only on Home.
							if (i == 0 && hasPending) Box(Modifier.align(Alignment.TopEnd).size(7.dp).background(BadColor, CircleShape))
						}
						Spacer(Modifier.size(3.dp))
						Text(l, color = tint, fontSize = 11.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
					}
				}
			}
		}
		// Centre Maya — raised (notch-like), with a slow halo behind it
		Box(Modifier.align(Alignment.TopCenter).offset(y = (-16).dp).size(60.dp), contentAlignment = Alignment.Center) {
			// The halo grows and fades together: glow 0.5 gives scale 1.175 and alpha 0.225, and
			// at glow 1 it is 1.35 and fully transparent. With reduced motion it stays a steady 60
			// dp circle at alpha 0.45.
			Box(Modifier.size(60.dp).graphicsLayer {
				val k = 1f + glow * 0.35f; scaleX = k; scaleY = k
				alpha = (1f - glow) * 0.45f
			}.background(cs.primary, CircleShape))
			// A background-coloured ring 4 dp thick separates the primary disc from the halo;
			// tapping selects tab 2, and the semantics label names the button, which has no text.
			Box(Modifier.size(58.dp).clip(CircleShape).background(cs.background).padding(4.dp)
				.clip(CircleShape).background(cs.primary)
				.springClick { onSelect(2) }
				.semantics { contentDescription = "Maya" }, contentAlignment = Alignment.Center) {
				NavIcon(2, cs.onPrimary, 26.dp)
			}
		}
	}
}
