package app.velletra.engine

/**
 * Follow-up suggestions, picked from the steps the engine reported for the last question.
 */
object FollowUps {
    fun forQuestion(q: String, checked: List<String>): List<String> {
        // Steps are matched as lowercase substrings, and the first matching branch wins, so branch
        // order sets priority.
        val r = checked.joinToString(" ").lowercase()
        val pool = when {
            "splitting" in r -> listOf("Compare with last month", "What if I cut the biggest tag by 20%?", "Show it by card")
            "forecasting" in r -> listOf("How much can I spend per day now?", "Set a daily cap for me", "What is eating my budget?")
            "searching" in r -> listOf("Tag the rest for me", "Which shops cost the most?", "Any duplicates?")
            "subscriptions" in r -> listOf("What is my yearly total?", "Which could I cancel?", "Show my card bills")
            "people" in r -> listOf("Who did I pay most?", "Show it by month", "Where did my money go?")
            else -> listOf("Where did my money go?", "Any subscriptions?", "Who did I pay most?")
        }
        // Always round out with a couple of broadly useful, different follow-ups.
        val ensure = listOf("Show my card bills", "Any duplicates?")
        // Drops any suggestion equal to the trimmed question, ignoring case, then duplicates, then
        // keeps three. Asking "Any duplicates?" after searching yields the two other search items
        // plus "Show my card bills".
        return (pool + ensure).filter { !it.equals(q.trim(), true) }.distinct().take(3)
    }
}
