package app.velletra.engine

import org.json.JSONObject

// ---- export / import ----
// Portable JSON backup. Stored credentials are blanked; the agents ledger is included.
object Backup {
    /**
     * littup and a non-null agents must be JSON object text, or JSONObject throws.
     */
    fun pack(littup: String, agents: String?): String {
        val root = JSONObject(littup)
        // Blank out stored credentials in the portable blob.
        root.optJSONObject("settings")?.let { s ->
            for (k in listOf("openAiKey", "claudeKey", "mayaToken", "openAiKeyEnc")) s.put(k, "")
        }
        // The "app" marker written here is what unpack checks before accepting a file.
        return JSONObject()
            .put("app", "littup").put("version", 1)
            .put("littup", root)
            .put("agents", if (agents != null) JSONObject(agents) else JSONObject.NULL)
            .toString()
    }

    fun unpack(text: String): Pair<String, String?> {
        val j = JSONObject(text)
        require(j.optString("app") == "littup") { "This is not a MoneyTrail backup file." }
        val littup = j.getJSONObject("littup").toString()
        // A null agents value is packed as JSON null, so it unpacks back to null.
        val agents = if (j.isNull("agents")) null else j.getJSONObject("agents").toString()
        return littup to agents
    }
}
