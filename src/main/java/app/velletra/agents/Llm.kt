package app.velletra.agents

import org.json.JSONArray
import org.json.JSONObject

// =============================================================================
// The model boundary
// =============================================================================

interface Llm {
    /** @throws LlmException with a readable message. */
    fun complete(model: String, messages: JSONArray, tools: JSONArray, forceTool: Boolean): JSONObject
}
