package app.velletra.agents

import app.velletra.engine.Masker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decorates any [Llm] so that message contents and tool-call arguments are masked before they
 * reach the provider. The reply is unmasked again before it is returned, so callers see the
 * real values.
 *
 * [onSent] receives the masked messages exactly as they are sent.
 */
class MaskingLlm(
    private val inner: Llm,
    val masker: Masker,
    private val onSent: (JSONArray) -> Unit = {},
) : Llm {

    override fun complete(model: String, messages: JSONArray, tools: JSONArray, forceTool: Boolean): JSONObject {
        // 1. Mask the whole request on the way out.
        val out = JSONArray()
        for (i in 0 until messages.length()) {
            // Deep copy through JSON text, so masking never changes the caller's messages and they
            // keep the real values for later turns.
            val m = JSONObject(messages.getJSONObject(i).toString())
            // Assistant turns that only call tools have null content; it stays JSON null instead
            // of going through the masker.
            if (m.has("content") && !m.isNull("content")) {
                m.put("content", masker.mask(m.getString("content")))
            }
            m.optJSONArray("tool_calls")?.let { calls ->
                for (k in 0 until calls.length()) {
                    val fn = calls.getJSONObject(k).optJSONObject("function") ?: continue
                    // A call with no arguments is sent as masked "{}".
                    fn.put("arguments", masker.mask(fn.optString("arguments", "{}")))
                }
            }
            out.put(m)
        }
        // Runs before the provider call, so the view shows what was sent even if the call then
        // throws.
        onSent(out)

        // 2. Call the real provider.
        val r = inner.complete(model, out, tools, forceTool)

        // 3. Restore names before anyone (and the UI) reads the reply.
        if (r.has("content") && !r.isNull("content")) {
            // The reply object is changed in place and returned; nothing else holds the masked
            // version.
            r.put("content", masker.unmask(r.getString("content")))
        }
        r.optJSONArray("tool_calls")?.let { calls ->
            for (k in 0 until calls.length()) {
                val fn = calls.getJSONObject(k).optJSONObject("function") ?: continue
                // Tool arguments are unmasked so tools run on real values.
                fn.put("arguments", masker.unmask(fn.optString("arguments", "{}")))
            }
        }
        return r
    }

    companion object {
        /** For the "what leaves the phone" view: who said what, with the machinery trimmed out. */
        fun readable(msgs: JSONArray): String {
            val s = StringBuilder()
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                val role = m.optString("role")
                // Only the length of the system prompt is shown, not its text.
                if (role == "system") {
                    s.append("system: [instructions for the agent, ")
                        .append(m.optString("content").length).append(" characters]\n")
                    continue
                }
                // Blank contents, such as the empty content of a tool-call turn, are left out.
                if (m.has("content") && !m.isNull("content") && m.optString("content").isNotBlank()) {
                    s.append(role).append(": ").append(m.optString("content")).append('\n')
                }
                m.optJSONArray("tool_calls")?.let { calls ->
                    for (k in 0 until calls.length()) {
                        val fn = calls.getJSONObject(k).optJSONObject("function") ?: continue
                        s.append("asked tool ").append(fn.optString("name")).append(' ')
                            .append(fn.optString("arguments")).append('\n')
                    }
                }
            }
            return s.toString()
        }
    }
}
