/*
 * Copies the picked image into an app-private bills folder under a timestamped name, then runs ML
 * Kit Latin text recognition on that copy. The callback gets the rebuilt text and the saved path.
 * The text is null on any failure, and the path is empty only when the copy throws. Recognised
 * lines are grouped into rows by vertical centre, then ordered left to right.
 */
package app.velletra

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

// On-device OCR of bill images with ML Kit.
// Rows are rebuilt by grouping text lines with similar vertical centre.
object BillScan {

    fun read(ctx: Context, uri: Uri, done: (text: String?, path: String) -> Unit) {
        val dir = File(ctx.filesDir, "bills").apply { mkdirs() }
        val out = File(dir, "bill_${System.currentTimeMillis()}.jpg")
        try {
            // A null stream skips the copy and leaves the file unwritten.
            ctx.contentResolver.openInputStream(uri)?.use { i -> out.outputStream().use { i.copyTo(it) } }
        } catch (e: Exception) { done(null, ""); return }
        val img = try { InputImage.fromFilePath(ctx, Uri.fromFile(out)) }
                  catch (e: Exception) { done(null, out.path); return }
        val tr = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        tr.process(img)
            .addOnSuccessListener { r -> done(rows(r), out.path) }
            .addOnFailureListener { done(null, out.path) }
            .addOnCompleteListener { tr.close() }
    }

    private fun rows(r: Text): String {
        val lines = r.textBlocks.flatMap { it.lines }
            .mapNotNull { l -> l.boundingBox?.let { it to l.text } }
            .sortedBy { it.first.centerY() }
        val out = mutableListOf<MutableList<Pair<Rect, String>>>()
        for (l in lines) {
            val row = out.lastOrNull()
            // Each line is compared against the row's first line. With centre 100 and height 30, a
            // line at centre 112 joins the row (12 < 15), and one at 116 starts a new row.
            if (row != null && Math.abs(row.first().first.centerY() - l.first.centerY()) <
                row.first().first.height() / 2)
                row.add(l) else out.add(mutableListOf(l))
        }
        return out.joinToString("\n") { row -> row.sortedBy { it.first.left }.joinToString("  ") { it.second } }
    }
}
