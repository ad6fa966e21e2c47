/*
 * Account record: id, type, bank and last4 are fixed; name, balances, parent and counters are
 * mutable.
 */
package app.velletra.engine

data class Account(
    val id: String, val type: AcctType, val bank: String, val last4: String?,
    var name: String, var balance: Double? = null, var availLimit: Double? = null,
    var parentId: String? = null, var count: Int = 0, var lastSeen: Long = 0L,
)
