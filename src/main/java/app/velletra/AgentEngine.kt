package app.velletra

/** Runs agent questions off the main thread and hands the answers back on it. */
object AgentEngine {
    /** Asks Zoya [q] about the cached headlines; [onAnswer] gets her reply on the main thread. */
    fun askNews(q: String, onAnswer: (String) -> Unit) {
        Thread {
            val a = Agents.askZoya(q)
            Agents.onMain { onAnswer(a) }
        }.start()
    }
}
