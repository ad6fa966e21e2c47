/*
 * Holds one Engine.run outcome: events, accounts, skipped messages with reasons, and learned
 * names.
 */
package app.velletra.engine

data class EngineResult(val events: List<Event>, val accounts: List<Account>, val skipped: List<Pair<Sms, String>>, val myNames: Set<String>)
