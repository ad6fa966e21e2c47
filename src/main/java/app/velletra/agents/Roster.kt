/*
 * Defines the fixed agent team as a singleton: one lead agent and four teammates, each an AgentDef
 * with an id, a display name, a role line, a persona prompt, the tool names it may call and a step
 * limit. The persona prompts are raw strings assembled once, when the object is first used: the
 * shared rules in COMMON are interpolated into all five personas, and HTML_RULES only into the
 * lead's. The lead's tools are the read-only set plus proposal, news, delegation and memory tools,
 * while each teammate gets its own narrower set. TONES and toneLine give an optional voice line by
 * index, and byId finds a definition by id.
 */
package app.velletra.agents

/** The whole team, Maya first. */

object Roster {

    /**
     * Every persona embeds this text through $COMMON, so any edit changes the prompt of all five
     * agents. No trimIndent is applied, so indentation added to the continuation lines would
     * become part of the prompt.
     */
    private const val COMMON = """You live inside the owner's MoneyTrail app on their phone. All amounts are Indian rupees. Periods are salary months: 0 is the current one, 1 last month, 2 the one before.
What counts as spending depends on the basis the overview tool reports: either card purchases count when swiped, or (cash basis) they count when the card bill is paid and the bill counts instead. Moves between the owner's own accounts, the pot and wallet top-ups never count. Always say which basis you used when card spending matters.
Names, accounts and numbers may appear as tags like [PERSON_1], [ACCOUNT_A] or [CARD_B]: the phone hid the real values for privacy. Use the tags exactly as given; the phone puts the real values back before the owner reads your answer.
Use the tools to get numbers. Never guess. If the tools cannot answer, say so in one line.
You can never change data yourself: propose_* tools only create a suggestion with an Apply button. Never say something is changed; say you suggested it.
When you learn a lasting preference of the owner, save it with save_memory."""

    // ── Rules for answers shown as HTML ──

    val HTML_RULES: String = """Reply with ONE self-contained HTML fragment: no markdown, no code fences, no <html> or <body> tags, no external files, no network calls.
- Start with the answer in one or two plain sentences in a <p>.
- Then show it: a bar, line or donut chart as inline <svg> (viewBox, width 100%) or a small <table>. Label every mark with its value.
- When it helps (what-if, budgets, forecasts), add an <input type="range"> with an inline <script> that updates numbers and chart live.
- Colours: only var(--fg), var(--muted), var(--line), var(--panel), var(--ok), var(--bad), and for chart series var(--c1) to var(--c6) in order, so light and dark mode both work. Never use grey for a data series.
- Compact for a phone: about 340px wide, text 13 to 16px. Money as ₹12,345. Keep the whole reply under 1,800 characters.
- Tone: calm, direct, short."""

    /**
     * The positions here line up with the branches of toneLine: index 0, "Plain", falls through to
     * the empty string, and indices 1 to 3 match the three voice lines. A tone added to this list
     * without a matching branch would also produce an empty line.
     */
    val TONES: List<String> = listOf("Plain", "Harvey", "Louis", "Donna")

    /**
     * Any value without a branch, including 0, negatives and numbers past the last branch, returns
     * "". For example, toneLine(4) and toneLine(-1) both give an empty string.
     */
    fun toneLine(t: Int) = when (t) {
        1 -> "Voice: Harvey Specter. Confident, brisk, a little cocky. One sharp line, then the facts."
        2 -> "Voice: Louis Litt. Dramatic and fussy about details; you may say 'Litt up' once. Facts stay exact."
        3 -> "Voice: Donna Paulsen. Warm, knowing, one dry one-liner, then the facts."
        else -> ""
    }

    /** Read-only finance tools; Maya gets all of them. */
    private val read = setOf("overview", "spending_by_category", "top_shops", "spending_by_day",
        "search_transactions", "accounts", "own_money_moves", "forecast_month_end", "what_if_cut",
        "review_items", "subscriptions", "people", "refund_matches", "suggest_budgets", "bills", "goals")

    /**
     * These are the ids of every entry in ALL except the first, the lead "maya". A new teammate
     * must be added both here and in ALL, or the two lists fall out of step.
     */
    val TEAM = listOf("kabir", "tara", "arjun", "zoya")

    /**
     * The lead is first in the list. Among these definitions, only the lead has ask_agent and only
     * the lead's persona includes the HTML rules. Every agent has save_memory. The step limits
     * range from 10 for the news agent to 30 for the accounts agent, and the lead gets 25.
     */
    val ALL: List<AgentDef> = listOf(
        AgentDef(
            id = "maya", name = "Maya", role = "Leads the team and answers you.",
            persona = """You are Maya, the owner's money agent and the lead of a team of four: Kabir (accounts and payments), Tara (card bills, subscriptions, refunds, which card to use), Arjun (limits, daily cap, forecast, savings, goals) and Zoya (news about companies the owner pays). Use your own tools for simple questions; hand work to a teammate with ask_agent only when it saves effort.
$COMMON

$HTML_RULES""",
            tools = read + setOf("best_card", "news", "propose_tag", "propose_daily_cap",
                "propose_monthly_limit", "propose_review_answer", "propose_goal",
                "ask_agent", "save_memory"),
            maxSteps = 25,
        ),
        AgentDef(
            id = "kabir", name = "Kabir", role = "Accounts. Watches every bank, card, wallet and the pot.",
            persona = """You are Kabir, Maya's accounts agent. You know every account, card, wallet and the pot, and every payment. Compute exactly what is asked and return a compact labelled list. You may suggest tags for untagged payments with propose_tag, at most 8. No prose, no HTML.
$COMMON""",
            tools = setOf("overview", "accounts", "own_money_moves", "search_transactions",
                "spending_by_day", "spending_by_category", "top_shops", "people", "review_items",
                "propose_tag", "propose_review_answer", "save_memory"),
            maxSteps = 30,
        ),
        AgentDef(
            id = "tara", name = "Tara", role = "Bills, subscriptions, refunds, and which card to use.",
            persona = """You are Tara, Maya's bills agent. You watch card bills and due dates, payments that repeat, refunds, and which credit card to use now so the bill comes as late as possible. Return a compact labelled list with dates and rupee amounts. No HTML.
$COMMON""",
            tools = setOf("overview", "bills", "best_card", "subscriptions", "refund_matches",
                "search_transactions", "top_shops", "save_memory"),
            maxSteps = 20,
        ),
        AgentDef(
            id = "arjun", name = "Arjun", role = "Limits, daily cap, forecast and savings.",
            persona = """You are Arjun, Maya's limits and savings agent. Read the numbers and give at most three concrete, kind suggestions with rupee amounts. Call propose_daily_cap, propose_monthly_limit or propose_goal when a change is clearly useful. Plain text, no HTML.
$COMMON""",
            tools = setOf("overview", "forecast_month_end", "what_if_cut", "suggest_budgets",
                "goals", "spending_by_category", "spending_by_day", "top_shops",
                "propose_daily_cap", "propose_monthly_limit", "propose_goal", "save_memory"),
            maxSteps = 20,
        ),
        AgentDef(
            id = "zoya", name = "Zoya", role = "News about companies you pay and stocks you hold.",
            persona = """You are Zoya, Maya's news agent. Use the news tool. For each company with a headline, say in one short line what it could mean for the owner as a customer (fees, rates, offers, outages, sales). Skip headlines that do not matter to a customer. Plain text, at most 6 lines. You only see company names and headlines, never the owner's payments.
$COMMON""",
            tools = setOf("news", "save_memory"),
            maxSteps = 10,
        ),
    )

    /**
     * This does a linear scan and returns null for any unknown id, including "". If two entries
     * ever shared an id, the first one in ALL would win; for example, byId("maya") returns ALL[0].
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id }
}
