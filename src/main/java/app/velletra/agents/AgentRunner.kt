package app.velletra.agents

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one agent to completion: the tool loop that turns a task into an answer,
 * reading only what the agent is allowed to read, spending from that agent's
 * own budget, and leaving a log line behind.
 *
 * Two mechanisms keep it from drifting:
 *
 *   1. A step cap. Every agent declares maxSteps and the loop enforces it. A
 *      model that never decides it has gathered enough is stopped, not trusted.
 *   2. Memory. A call is remembered by name and arguments; repeating one gives
 *      the model an error telling it to use the result it already has instead
 *      of running it again.
 *
 * Delegation is a tool (ask_agent) the parent calls, not a dispatcher that
 * rotates agents on every message. It runs exactly one level deep so two
 * agents can never pass a task back and forth forever.
 */
class AgentRunner(
    private val llm: Llm,
    private val store: AgentStore,
    private val tools: AgentTools,
    /** Called as the agent moves between steps, so it never looks frozen. */
    private val onStep: (agentId: String, label: String) -> Unit = { _, _ -> },
) {
    /** Liveness labels for the thinking panel. */
    private val used = LinkedHashSet<String>()

    private fun label(name: String, a: JSONObject): String {
        val on = if (a.has("period")) {
            when (a.optInt("period")) {
                // Any period other than 0 or 1 reads as two months ago.
                0 -> " this month"; 1 -> " last month"; else -> " two months ago"
            }
        } else ""
        return when (name) {
            "overview" -> "Reading your limit and today's numbers"
            "accounts" -> "Looking at your accounts"
            "bills" -> "Checking card bills"
            "spending_by_category" -> "Splitting spending by tag$on"
            "spending_by_day" -> "Going through each day$on"
            "top_shops" -> "Finding the biggest shops$on"
            "subscriptions" -> "Looking for subscriptions"
            "goals" -> "Checking your goals"
            "forecast_month_end" -> "Forecasting month end"
            "best_card" -> "Working out which card to use"
            "own_money_moves" -> "Checking moves between your accounts$on"
            "search_transactions" -> "Searching your payments"
            "news" -> "Reading the news"
            "refund_matches" -> "Matching refunds"
            "people" -> "Adding up what you paid people"
            "review_items" -> "Checking what is waiting for you"
            "what_if_cut" -> "Working out the what-if"
            "suggest_budgets" -> "Suggesting budgets from your history"
            "save_memory" -> "Noting a preference"
            "ask_agent" -> "Asking a teammate"
            "propose_tag", "propose_monthly_limit", "propose_daily_cap",
            "propose_goal", "propose_review_answer" -> "Preparing a suggestion for you"
            else -> name.replace('_', ' ')
        }
    }

    /** Builds the OpenAI-style tool array for exactly the tools this agent holds. */
    private fun toolDefs(a: AgentDef): JSONArray {
        val arr = JSONArray()
        // Tools are listed in DEFS order, not the order of the agent's set.
        for (d in AgentTools.DEFS) {
            if (!a.tools.contains(d.name)) continue
            arr.put(JSONObject().put("type", "function").put("function",
                JSONObject().put("name", d.name).put("description", d.description)
                    .put("parameters", d.params)))
        }
        return arr
    }

    /** The agent's persona, plus the tone line for maya and any saved memory. */
    private fun system(a: AgentDef): String {
        // Blank memory is treated as having none, so no empty memory header is sent.
        val mem = store.memory[a.id]?.takeIf { it.isNotBlank() }
        val tone = if (a.id == "maya") Roster.toneLine(store.tone) else ""
        return a.persona + (if (tone.isNotBlank()) "\n$tone" else "") +
            (if (mem != null) "\n\nYour memory about the owner:\n$mem" else "")
    }

    /**
     * @param history prior turns as (isUser, text) so follow-ups keep their subject.
     * @param depth   0 for a real user turn, 1 for a delegated sub-task. At depth 1
     *                the agent may not delegate further.
     */
    fun run(agentId: String, task: String, history: List<Pair<Boolean, String>> = emptyList(),
            depth: Int = 0, quick: Boolean = false): RunResult {
        val a = Roster.byId(agentId) ?: return RunResult("Unknown agent $agentId.", emptyList(), 0, "unknown")
        onStep(a.id, "Thinking")
        // A switched-off agent still shows Thinking before returning.
        if (!store.isOn(a.id)) return RunResult("${a.name} is switched off.", emptyList(), 0, "off")

        val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", system(a)))
        // Only the last 8 turns of history are sent.
        for ((isUser, text) in history.takeLast(8)) {
            msgs.put(JSONObject().put("role", if (isUser) "user" else "assistant").put("content", text))
        }
        msgs.put(JSONObject().put("role", "user").put("content", task))

        val defs = toolDefs(a)
        // Memory: never execute the same call twice in one run. The model gets
        // back a marker instead, which it can only answer from what it has.
        val seen = HashSet<String>()

        // With maxSteps of 0 the loop never runs and the step-cap message is returned.
        for (step in 1..a.maxSteps) {
            // Check the budget before spending, not after.
            if (!store.useCall(a.id)) {
                store.note(a.id, "Stopped: daily budget of ${store.limit(a.id)} calls used")
                // The step that failed the budget check never ran, so only step - 1 steps count.
                return RunResult("${a.name} has used today's budget of ${store.limit(a.id)} calls. Raise it in the Agents screen.",
                    tools.proposals.toList(), steps = step - 1, stoppedBy = "budget")
            }
            // Outside quick mode, the first step of a top-level run must call a tool:
            // the model cannot answer from chat memory before touching your data.
            val m = llm.complete(store.model, msgs, defs, forceTool = step == 1 && depth == 0 && !quick && defs.length() > 0)
            m.optJSONObject("_usage")?.let { store.addCost(store.model, it.optInt("in"), it.optInt("out")) }
            // Usage is removed after it is charged, so it is not sent back to the model inside
            // msgs.
            m.remove("_usage")
            val calls = m.optJSONArray("tool_calls")
            if (calls == null || calls.length() == 0) {
                // No more data needed: this is the answer.
                val text = m.optString("content", "").trim()
                store.note(a.id, "Answered in $step step${if (step > 1) "s" else ""}")
                return RunResult(text, tools.proposals.toList(), steps = step, checked = used.toList())
            }
            // The assistant message holding tool_calls must be appended before the tool replies
            // that answer it.
            msgs.put(m)
            for (i in 0 until calls.length()) {
                val c = calls.getJSONObject(i)
                val f = c.getJSONObject("function")
                val name = f.getString("name")
                // Unparseable or blank arguments become an empty object, so the tool runs with
                // defaults rather than the run failing.
                val args = try { JSONObject(f.optString("arguments", "{}").ifBlank { "{}" }) } catch (e: Exception) { JSONObject() }
                // The signature is checked before permission and delegation, so any repeated call,
                // even a refused one or an ask_agent, gets the repeat error instead.
                val sig = name + args.toString()
                val result =
                    if (!seen.add(sig)) "{\"error\":\"You already made this exact call. Use the result you have and answer.\"}"
                    else if (!a.tools.contains(name)) "{\"error\":\"You are not allowed to use $name.\"}"
                    else if (name == "ask_agent") delegate(a, args, depth)
                    else { onStep(a.id, label(name, args)); used.add(label(name, args)); tools.call(name, args, a.id) }
                // Each result is paired to its call by tool_call_id and cut to 5000 characters so
                // one large result cannot flood the context.
                msgs.put(JSONObject().put("role", "tool").put("tool_call_id", c.getString("id")).put("content", result.take(5000)))
            }
        }
        // Step cap reached without an answer: stop, do not loop forever.
        store.note(a.id, "Stopped: too many steps")
        return RunResult("I could not finish that in ${a.maxSteps} steps. Try a narrower question.",
            tools.proposals.toList(), steps = a.maxSteps, stoppedBy = "steps")
    }

    private fun delegate(from: AgentDef, args: JSONObject, depth: Int): String {
        val id = args.optString("agent")
        // One level deep, and only to a real teammate other than yourself.
        if (depth >= 1 || id == from.id || !Roster.TEAM.contains(id))
            return "{\"error\":\"cannot hand off to '$id'\"}"
        store.note(from.id, "Handed a task to $id: ${args.optString("task").take(80)}")
        val toName = Roster.byId(id)?.name ?: id
        onStep(id, "$toName is working")
        // The sub-run starts with no history and spends from the teammate's own budget; its
        // proposals land in the same shared list.
        val result = run(id, args.optString("task"), history = emptyList(), depth = depth + 1)
        // Only the teammate's text comes back, so a budget or step stop reaches the parent as that
        // message.
        return JSONObject().put("agent", id).put("answer", result.text).toString()
    }
}
