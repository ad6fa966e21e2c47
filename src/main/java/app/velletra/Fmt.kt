package app.velletra

import java.time.format.TextStyle
import java.util.Locale

/** Text forms shared by the screens. */
object Fmt {
    /** Full English name of the month the current period starts in, e.g. "March". */
    val monthName: String get() = Store.periodStartDate(0).month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
}

/** Digits as Unicode monospace digits (U+1D7F6..), so figures line up inside plain text. */
fun Mono(s: String): String = buildString {
    s.forEach { if (it in '0'..'9') appendCodePoint(0x1D7F6 + (it - '0')) else append(it) }
}
