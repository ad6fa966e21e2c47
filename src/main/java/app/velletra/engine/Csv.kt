package app.velletra.engine

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Builds a CSV statement export.
 *  Pure string-building (no Android), so it's trivially testable. */
object Csv {

    /** RFC-4180-ish quoting: wrap in quotes when the field contains a comma, quote, or newline,
     *  doubling any inner quotes. Keeps names with commas intact. */
    private fun q(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /**
     * One row per movement, oldest first, so the running Balance reads down the page the way a
     * bank statement does. Columns: Date, Description, Type, Tag, Debit, Credit, Balance.
     *
     * Amounts go into their own columns (one of Debit/Credit blank) so the CSV needs no
     * sign-handling to sum cleanly. `out`=true is money leaving → Debit.
     */
    fun statement(rows: List<StRow>, zone: ZoneId = ZoneId.systemDefault()): String {
        val sb = StringBuilder("Date,Description,Type,Tag,Debit,Credit,Balance\n")
        rows.sortedBy { it.time }.forEach { r ->
            val date = Instant.ofEpochMilli(r.time).atZone(zone).toLocalDate()
            sb.append(date).append(',')
                .append(q(r.payee)).append(',')
                .append(r.cls.ifBlank { "CASH" }).append(',') // blank type is exported as CASH
                .append(q(r.tag ?: "")).append(',')
                .append(if (r.out) "%.2f".format(Locale.US, r.amount) else "").append(',')   // Debit
                .append(if (!r.out) "%.2f".format(Locale.US, r.amount) else "").append(',') // Credit
                .append(r.bal?.let { "%.2f".format(Locale.US, it) } ?: "")
                .append('\n')
        }
        return sb.toString()
    }
}
