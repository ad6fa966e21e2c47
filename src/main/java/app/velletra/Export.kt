/*
 * Turns statement rows into shareable text or a paged PDF. share sends whatever string it receives
 * as plain text through a chooser. pdf draws a title, summary lines and a four-column table, then
 * writes the document to the caller's stream and leaves that stream open.
 */
package app.velletra

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import app.velletra.engine.Csv
import app.velletra.engine.StRow
import app.velletra.engine.rupees
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId

/**
 * Share the statement as CSV or a PDF. This just renders the rows and shares
 * them out through the Android share sheet.
 */
object Export {

    /**
     * The CSV travels as the intent's text extra, not as an attached file.
     */
    fun share(ctx: Context, title: String, csv: String) =
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, csv), "Share statement"))

    fun csv(rows: List<StRow>) = Csv.statement(rows)

    /** A clean tabular PDF. */
    fun pdf(os: OutputStream, title: String, summary: List<String>, rows: List<StRow>) {
        val doc = PdfDocument()
        val w = 595; val h = 842; val m = 40f          // A4 portrait, points
        val head = Paint().apply { textSize = 16f; isFakeBoldText = true }
        val body = Paint().apply { textSize = 10f }
        val bold = Paint().apply { textSize = 10f; isFakeBoldText = true }
        var page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, 1).create())
        // y is the text baseline, so the first page starts 50 points down.
        var c = page.canvas; var y = m + 10f; var n = 1

        c.drawText(title, m, y, head); y += 24f
        for (line in summary) { c.drawText(line, m, y, body); y += 14f }
        y += 8f
        y = pdfLine(c, m, y, "Date", "Description", "Amount", "Balance", bold)

        for (r in rows.sortedBy { it.time }) {
            // A new page starts once the baseline passes 802 (842 minus the margin), and each new
            // page repeats the header row.
            if (y > h - m) {
                doc.finishPage(page); n++
                page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, n).create())
                c = page.canvas; y = m + 10f
                y = pdfLine(c, m, y, "Date", "Description", "Amount", "Balance", bold)
            }
            // Dates use the device time zone and print in ISO year-month-day form.
            val date = Instant.ofEpochMilli(r.time).atZone(ZoneId.systemDefault()).toLocalDate().toString()
            // Outgoing rows get a minus sign, and a null balance leaves its column blank.
            y = pdfLine(c, m, y, date, r.payee,
                (if (r.out) "-" else "+") + rupees(r.amount), r.bal?.let { rupees(it) } ?: "", body)
        }
        doc.finishPage(page); doc.writeTo(os); doc.close()
    }

    private fun pdfLine(c: Canvas, m: Float, y: Float, a: String, b: String, d: String, e: String, p: Paint): Float {
        // Columns sit 0, 70, 300 and 400 points from the margin. Descriptions are cut to 34
        // characters, and each call moves down 14 points.
        c.drawText(a, m, y, p); c.drawText(b.take(34), m + 70, y, p)
        c.drawText(d, m + 300, y, p); c.drawText(e, m + 400, y, p)
        return y + 14f
    }
}
