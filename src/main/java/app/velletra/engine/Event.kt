/*
 * One classified message: its source, extraction, class, reason, payee key, and the paired
 * message's id.
 */
package app.velletra.engine

data class Event(
    val sms: Sms, val x: Extracted, val cls: Cls, val why: String,
    val payeeKey: String, val display: String, val accountId: String, val partner: String? = null
)
