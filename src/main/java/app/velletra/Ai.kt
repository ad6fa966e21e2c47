/*
 * Asks an OpenAI chat endpoint to tag a merchant with one of Store.CATS. Both suggest and call go
 * through callOpenAi, which reads the key and URL from Store.settings, posts a system prompt
 * listing the categories, and maps the reply through parse. Every failure yields a null category
 * plus a short status message. The HTTP calls block the calling thread.
 */
package app.velletra

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// ---- categorisation via OpenAI ----------------------------------------

object Ai {
    const val MODEL = "gpt-5-nano"
    fun modelName() = MODEL

    fun suggest(merchant: String): String? = call(merchant).first

    /** Returns (category, status message). null category on failure. */
    fun call(merchant: String): Pair<String?, String?> = callOpenAi(merchant)

    /**
     * This is a getter, so a changed URL in settings applies to the next call.
     */
    private val URL_CHAT get() = Store.settings.openAiUrl

    private fun callOpenAi(merchant: String): Pair<String?, String?> {
        val key = Store.settings.openAiKey
        if (key.isBlank()) return null to "No key"
        return try {
            val body = JSONObject()
                .put("model", MODEL)
                .put("reasoning_effort", "minimal")
                .put("max_completion_tokens", 64)
                .put(
                    "messages",
                    JSONArray()
                        .put(JSONObject().put("role", "system").put(
                            "content",
                            "You tag Indian bank transactions. Reply with exactly one word from this list: " +
                                Store.CATS.joinToString(", ") + "."))
                        .put(JSONObject().put("role", "user").put("content", "Merchant: $merchant"))
                )

            val c = (URL(URL_CHAT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $key")
                setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = c.responseCode
            // For error codes the body comes from errorStream, which may be null, leaving text
            // empty.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (code !in 200..299) {
                Log.w("LittUp", "OpenAI error $code: ${text.take(200)}")
                val msg = when (code) {
                    401 -> "Key rejected (401)"
                    429 -> "Rate or credit limit (429)"
                    else -> "Error $code"
                }
                return null to msg
            }

            // Only the first choice is read, and a malformed body throws into the catch below.
            val answer = JSONObject(text).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content", "")
            val tag = parse(answer)
            Log.d("LittUp", "AI tag for $merchant: $answer -> $tag")
            // On success the status repeats the tag, and otherwise it quotes up to 30 characters
            // of the reply.
            tag to (tag ?: "Unclear answer: ${answer.take(30)}")
        } catch (e: Exception) {
            Log.w("LittUp", "OpenAI call failed", e)
            null to "No connection"
        }
    }

    fun parse(answer: String): String? {
        // An exact match wins first, then containment. If CATS held Food, the reply "**Food.**"
        // trims to food and matches exactly, while "It is food" matches by containment.
        val clean = answer.trim().trim('.', '"', '\'', '*', '`').lowercase()
        return Store.CATS.firstOrNull { it.lowercase() == clean }
            ?: Store.CATS.firstOrNull { clean.contains(it.lowercase()) }
    }
}
