/*
 * Turns a bill-due or autopay SMS into a Bill and picks the bills due soon. parse collapses
 * whitespace, requires the word "due" and a valid date, then reads the total due (falling back to
 * the mandate amount) and the minimum due; it returns null if both are missing. The bank comes
 * from a name in the text, or else the sender. The id joins bank, last digits, payee and epoch
 * day, so a repeat of the same bill gets the same id.
 */
package app.velletra.engine

import java.time.LocalDate

// ── Bill due dates + upcoming due-date alerts ──
// Source: SBI/banks' "Total Amt/Due ... is Rs X ... Min Amt Due Rs Y ... Payment is Due on DD-MON-YY", autopay mandate SMS
object DueParser {
    private val amountPattern = "([\\d,]+(?:\\.\\d{1,2})?)"
    private val total = Regex("""(?i)(?:total\s+(?:amt|amount)\s+due|total\s+due|amount\s+due|total\s+payable)\D{0,25}?(?:rs\.?|inr|₹)?\s*$amountPattern""")
    private val min = Regex("""(?i)min(?:imum)?\s+(?:amt|amount)\s+due\D{0,25}?(?:rs\.?|inr|₹)?\s*$amountPattern""")
    /**
     * Captures day, month (name or number) and year (two or four digits), e.g. "Due on 05-MAR-25"
     * gives 05, MAR, 25.
     */
    private val dueDate = Regex("""(?i)(?:payable\s+by|due\s*(?:date|on|by)?\s*[:\-]?\s*(?:is\s*)?)\s*(\d{1,2})[-/ ]?([A-Za-z]{3,9}|\d{1,2})[-/ ]?(\d{2,4})""")
    private val last4 = Regex("""(?i)(?:card|a/c|ending(?: with)?|no\.?)[^0-9]{0,14}(?:x+|\*+)?(\d{2,4})\b""")
    private val mandate = Regex("""(?i)payment of (?:rs\.?|inr)\s*([\d,]+(?:\.\d{1,2})?) at (.+?) is due on""")
    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    fun parse(sender: String, body: String): Bill? {
        val b = body.replace(Regex("\\s+"), " ")
        if (!b.contains("due", ignoreCase = true)) return null
        val dm = dueDate.find(b) ?: return null
        val d = dm.groupValues[1].toInt()
        val mRaw = dm.groupValues[2].lowercase()
        // "march" starts with "mar", whose index 2 gives month 3; an unknown name gives 0 and then
        // null.
        val m = mRaw.toIntOrNull() ?: (months.indexOfFirst { mRaw.startsWith(it) } + 1).takeIf { it > 0 } ?: return null
        // A two-digit year 25 becomes 2025.
        val y0 = dm.groupValues[3].toInt(); val y = if (y0 < 100) 2000 + y0 else y0
        // An impossible date such as 31-02 throws, so the message is dropped.
        val dueDay = try { LocalDate.of(y, m, d).toEpochDay() } catch (e: Exception) { return null }
        val md = mandate.find(b)
        // Commas are removed first, so "1,234.50" parses as 1234.5.
        val totalDue = total.find(b)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: md?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        val minDue = min.find(b)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        if (totalDue == null && minDue == null) return null
        val payee = md?.groupValues?.get(2)?.trim()
        val text = b.lowercase()
        val bank = when {
            text.contains("sbi") -> "SBI Card"
            text.contains("axis") -> "Axis"
            text.contains("hdfc") -> "HDFC"
            text.contains("icici") -> "ICICI"
            else -> sender
        }
        val l4 = last4.find(b)?.groupValues?.get(1)
        return Bill("${bank}_${l4 ?: "x"}_${payee ?: ""}_$dueDay", l4, bank, totalDue, minDue, dueDay, payee)
    }

    /**
     * A difference in 0..days keeps bills due from today through three days ahead, with past-due
     * bills left out, sorted earliest first.
     */
    fun upcoming(bills: List<Bill>, today: LocalDate, days: Int = 3) = bills.filter { (it.dueDay - today.toEpochDay()).let { d -> d in 0..days } }.sortedBy { it.dueDay }
}
