package app.velletra.agents

/** Static definition of one agent: who they are and what they may use. */
data class AgentDef(
    val id: String,
    val name: String,
    val role: String,
    val persona: String,
    val tools: Set<String>,
    val dailyCalls: Int = 20,
    val maxSteps: Int = 6,
)
