/*
 * Immutable value holding what parsing extracted for one transaction.
 */
package app.velletra

data class Parsed(val amount: Double, val kind: Kind, val merchant: String, val last4: String?, val bankLabel: String, val bucket: String?)
