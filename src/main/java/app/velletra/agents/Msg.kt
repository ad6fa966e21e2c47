package app.velletra.agents

import org.json.JSONObject

/** One line in a chat. */
data class Msg(
    val fromUser: Boolean,
    val text: String,
    val html: String? = null,
    val actions: List<JSONObject> = emptyList(),
    val agent: String = "maya",
    val time: Long = System.currentTimeMillis(),
    /** Result of checking this reply; empty until it has been checked. */
    val checked: String = "",
    /** Follow-up questions to offer as one-tap prompts. */
    val followUps: List<String> = emptyList(),
    /** Digits redacted from this message before it went to the provider. -1 means "not yet set". */
    val masked: Int = -1,
)
