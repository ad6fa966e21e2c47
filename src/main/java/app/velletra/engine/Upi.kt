package app.velletra.engine

import java.net.URLEncoder
import java.util.Locale

/** UPI deep links ("upi://pay?...") and the share text that carries them.
 *  We only build the link and the share text. */
object Upi {
  // name@handle: 2-256 chars of .-_ or alnum, @, then a 2-64 char handle starting with a letter.
  // Rejects junk before it hits a link.
  private val VPA = Regex("^[A-Za-z0-9.\\-_]{2,256}@[A-Za-z][A-Za-z0-9]{1,63}$")

  /**
   * Surrounding whitespace is ignored; payLink trims the same way.
   */
  fun valid(vpa: String): Boolean = VPA.matches(vpa.trim())

  /**
   * URLEncoder turns spaces into "+"; %20 keeps them spaces. Literal plus signs are already %2B.
   */
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

  /** upi://pay link. pn is the payee display name shown in the UPI app. am omitted unless positive. */
  fun payLink(vpa: String, name: String, amount: Double? = null, note: String = ""): String {
    val sb = StringBuilder("upi://pay?pa=").append(enc(vpa.trim()))
      .append("&pn=").append(enc(name.ifBlank { vpa.substringBefore('@') }))
    // Locale.US forces a dot decimal: 1234.5 becomes "1234.50" on any device.
    if (amount != null && amount > 0) sb.append("&am=").append(String.format(Locale.US, "%.2f", amount))
    sb.append("&cu=INR")
    // Cut to 50 characters before encoding; the encoded form can be longer.
    if (note.isNotBlank()) sb.append("&tn=").append(enc(note.take(50)))
    return sb.toString()
  }

  /** The message asking [toName] for their share of [what]. The link is only
   *  appended if [myVpa] is a valid VPA. */
  fun askText(toName: String, amount: Double, what: String, myVpa: String, myName: String): String {
    val first = toName.substringBefore(' ')
    val pay = if (valid(myVpa)) "Pay me on UPI at $myVpa or tap: ${payLink(myVpa, myName, amount, what)}" else "Please send it when you can."
    return "Hi $first, your share for $what is ${rupees(amount)}. $pay\n(sent from MoneyTrail)"
  }
}
