/*
 * Holds one text message: its id, sender, body and time.
 */
package app.velletra.engine

data class Sms(val id: String, val sender: String, val body: String, val time: Long)
