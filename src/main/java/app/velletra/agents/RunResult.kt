package app.velletra.agents

import org.json.JSONObject

/** Everything one run produced. */
data class RunResult(
    val text: String,
    val proposals: List<JSONObject>,
    val steps: Int,
    val stoppedBy: String? = null,
    val checked: List<String> = emptyList(),
)
