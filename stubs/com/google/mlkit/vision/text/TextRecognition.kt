// Stand-in for ML Kit text recognition (an on-device model that cannot run here): hands the
// bitmap's pixels to Debian's tesseract and returns its words, boxes and confidences, grouped into
// blocks and lines as tesseract groups them.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image.bitmap))
    } catch (exception: Exception) {
        Tasks.forException(exception)
    }

    override fun close() {}

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "Cannot encode the page image" } }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "tesseract failed" }
            // level page block par line word left top width height conf text; level 5 is a word.
            val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { blockWords ->
                val lines = blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                    val elements = lineWords.map { w ->
                        val left = w[6].toInt(); val top = w[7].toInt()
                        Text.Element(w[11], Rect(left, top, left + w[8].toInt(), top + w[9].toInt()), w[10].toFloat() / 100f)
                    }
                    Text.Line(elements.joinToString(" ") { it.text }, elements)
                }
                Text.TextBlock(lines.joinToString("\n") { it.text }, lines)
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }
}
