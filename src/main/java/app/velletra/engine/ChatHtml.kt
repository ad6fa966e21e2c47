package app.velletra.engine

/**
 * Sanitises + wraps the model's reply into a sandboxed HTML document for the WebView.
 */
object ChatHtml {
    /** Content-Security-Policy baked into every wrapped fragment. Inline style/script only — no external loads. */
    const val CSP =
        "default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; img-src data:"

    // If the model wrapped everything in a code fence, lift the body out.
    private val fence = Regex("(?s)^\\s*```(?:html)?\\s*(.*?)\\s*```\\s*$")

    // Strip constructs that escape the frame or pull in outside resources. Inline script is kept.
    private val banned = Regex(
        """(?is)<\s*(iframe|object|embed|base|link|meta)\b[^>]*>(.*?<\s*/\s*\1\s*>)?"""
    )
    private val tags = Regex("""(?i)<(svg|div|p|h[1-6]|table|canvas|input|ul|ol|span|section|button)\b""")

    fun clean(reply: String): String {
        var s = reply.trim()
        fence.find(s)?.let { s = it.groupValues[1] }
        return s.replace(banned, "").trim()
    }

    /** True if the reply is (or contains) renderable HTML rather than plain text. */
    fun looksLikeHtml(reply: String): Boolean = tags.containsMatchIn(reply)

    fun wrap(fragment: String, dark: Boolean): String {
        val bg = if (dark) "#161615" else "#ffffff"
        val fg = if (dark) "#f0f0ec" else "#111111"
        val muted = if (dark) "#a0a09a" else "#6b6b66"
        val line = if (dark) "#2c2c29" else "#e4e4df"
        val panel = if (dark) "#20201e" else "#f3f3f1"
        val ok = if (dark) "#4cc38a" else "#1f8a5b"
        val bad = if (dark) "#f07070" else "#d62828"
        // Chart palette, exposed as --c1..--c6. Accent stays the theme fg.
        val pal = if (dark) listOf("#7fa6d6", "#4cc38a", "#e2a03f", "#e88b9c", "#a793db", "#5cc4c9")
                  else     listOf("#4f7cac", "#2e9e73", "#c98a1b", "#c2566b", "#7a62b8", "#2a9aa0")
        val pvar = pal.mapIndexed { i, c -> "--c${i + 1}:$c" }.joinToString(";")
        return """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta http-equiv="Content-Security-Policy" content="$CSP">
<style>:root{--bg:$bg;--fg:$fg;--muted:$muted;--line:$line;--panel:$panel;--ok:$ok;--bad:$bad;--accent:$fg;$pvar;color-scheme:${if (dark) "dark" else "light"}}
*{box-sizing:border-box}html,body{margin:0;background:transparent;color:var(--fg);font:15px/1.5 -apple-system,Roboto,sans-serif}
body{padding:2px 0 6px}h1,h2,h3{margin:8px 0 6px;line-height:1.25}h3{font-size:16px}p{margin:0 0 8px}
table{border-collapse:collapse;width:100%}th,td{text-align:left;padding:6px 8px 6px 0;border-bottom:1px solid var(--line)}
input[type=range]{width:100%;accent-color:var(--fg)}svg{max-width:100%;height:auto}.muted{color:var(--muted)}</style></head>
<body>$fragment</body></html>"""
    }
}
