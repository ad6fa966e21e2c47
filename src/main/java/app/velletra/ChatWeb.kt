/*
 * Shows an HTML snippet in a WebView that runs scripts but cannot load network resources, files or
 * content URIs, and that grows to fit its page. The height starts at 160 dp for each new html.
 * Once the page finishes, a script reads the page's scroll height, clamped to 60–2400, into that
 * state.
 */
package app.velletra

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

// Renders an HTML snippet in a sandboxed WebView that sizes itself to its content.
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ChatWeb(html: String) {
    // Keyed on html, so new content goes back to the default height until it is measured.
    var h by remember(html) { mutableIntStateOf(160) }
    // The client is made once with the view, so it sets the height through the newest html's state.
    val setH by rememberUpdatedState { v: Int -> h = v }
    // Each height change recomposes and reruns update. The tag check stops this from reloading the
    // page and measuring again in a loop.
    AndroidView(factory = { ctx ->
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.blockNetworkLoads = true       // no loading remote assets
            settings.allowFileAccess = false        // no local files either
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            setBackgroundColor(AndroidColor.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            webViewClient = object : WebViewClient() {
                // Returning true cancels every navigation, so clicked links go nowhere.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
                override fun onPageFinished(view: WebView, url: String?) {
                    view.evaluateJavascript(
                        "Math.ceil(document.documentElement.scrollHeight)") { v ->
                        v?.toIntOrNull()?.let { setH(it.coerceIn(60, 2400)) }
                    }
                }
            }
        }
    }, modifier = Modifier.fillMaxWidth().height(h.dp), update = { w ->
        if (w.tag != html) { w.tag = html; w.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
    })
}
