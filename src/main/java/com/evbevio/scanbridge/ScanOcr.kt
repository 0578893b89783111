/*
 * Makes a scanned PDF searchable by rendering each page to a bitmap, running ML Kit text
 * recognition on it and drawing the recognized words back onto that page as invisible text.
 * Per-page plain text and word boxes are cached as JSON next to the source. prepare builds all
 * three outputs once, writing to .part files that are then moved into place; pages and pageText
 * call it first and then read the cached JSON. Because prepare is synchronized on the object, only
 * one build runs at a time for any source.
 */
package com.evbevio.scanbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

object ScanOcr {
    @Synchronized
    fun prepare(context: Context, source: File): File {
        // All outputs go into the source's directory, so two sources in one directory share the
        // same output files; a source with no parent throws here.
        val root = source.parentFile!!
        val out = File(root, "searchable-v2.pdf")
        val ocr = File(root, "ocr-v2.json")
        val layout = File(root, "ocr-layout-v2.json")
        // Only a complete set of three outputs counts as done; if any one is missing, every file
        // is rebuilt.
        if (out.isFile && ocr.isFile && layout.isFile) return out
        PDFBoxResourceLoader.init(context.applicationContext)
        val part = File(root, "searchable-v2.part")
        val textPart = File(root, "ocr-v2.part")
        val texts = JSONArray(); val records = JSONArray()
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            // The first system font found is embedded; otherwise Helvetica is used, and characters
            // it cannot encode become '?' in the text layer.
            PDDocument.load(source).use { document ->
                val font: PDFont = listOf(File("/system/fonts/Roboto-Regular.ttf"), File("/system/fonts/NotoSans-Regular.ttf"), File("/system/fonts/RobotoStatic-Regular.ttf")).firstOrNull(File::isFile)?.let { PDType0Font.load(document, it) } ?: PDType1Font.HELVETICA
                // PdfRenderer and PDFBox must report the same page count so that index names the
                // same page in both; if they differ, check throws.
                ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer -> check(renderer.pageCount == document.numberOfPages)
                        repeat(renderer.pageCount) { index -> renderer.openPage(index).use { rendered ->
                            val scale = minOf(2400f / rendered.width, 3200f / rendered.height)
                            // Fits the page inside 2400x3200 pixels while keeping its aspect
                            // ratio. For example, a 612x792 page gives min(3.92, 4.04) = 3.92,
                            // which yields a 2400x3105 bitmap; the minimum of 1 keeps a tiny page
                            // from giving a zero-sized bitmap.
                            val raster = Bitmap.createBitmap((rendered.width * scale).toInt().coerceAtLeast(1), (rendered.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                            try {
                                // Filling the bitmap first makes areas the page does not paint
                                // white rather than transparent.
                                raster.eraseColor(Color.WHITE); rendered.render(raster, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                // Tasks.await blocks the calling thread until recognition
                                // finishes. Entry i of texts is the text of page i.
                                val result = Tasks.await(recognizer.process(InputImage.fromBitmap(raster, 0))); texts.put(result.text)
                                // elements is a lazy sequence, so it walks the blocks again for
                                // each pass: once here for the JSON and once for the text layer.
                                val words = JSONArray(); val elements = result.textBlocks.asSequence().flatMap { it.lines.asSequence() }.flatMap { it.elements.asSequence() }
                                elements.forEach { element -> element.boundingBox?.let { box -> words.put(JSONObject().put("text", element.text).put("left", box.left).put("top", box.top).put("right", box.right).put("bottom", box.bottom).put("confidence", element.confidence)) } }
                                // Word coordinates are in bitmap pixels, so the bitmap size is
                                // stored with them.
                                records.put(JSONObject().put("page", index + 1).put("width", raster.width).put("height", raster.height).put("text", result.text).put("words", words))
                                // Any rotated page aborts the whole build, because the mapping
                                // below assumes an unrotated cropBox.
                                val pdfPage = document.getPage(index); check(pdfPage.rotation % 360 == 0) { "Rotated PDF is not supported for text export" }; val box = pdfPage.cropBox
                                // Invisible text layer: each recognized word is stretched over its box on the page
                                PDPageContentStream(document, pdfPage, PDPageContentStream.AppendMode.APPEND, true, true).use { pdf ->
                                    elements.forEach { element -> element.boundingBox?.let { region ->
                                        val value = buildString { element.text.forEach { character -> try { font.encode(character.toString()); append(character) } catch (_: IllegalArgumentException) { append('?') } } }
                                        if (value.isBlank() || region.width() <= 0 || region.height() <= 0) return@let
                                        // Pixels map to page units, e.g. 200 px of 2400 on a
                                        // 612-wide box gives 51. The font size is the box height,
                                        // and textWidth is the text's width at that size.
                                        val width = region.width() * box.width / raster.width; val height = region.height() * box.height / raster.height; val size = height.coerceAtLeast(1f); val textWidth = font.getStringWidth(value) / 1000f * size
                                        // A zero width would make the scaling below divide by
                                        // zero.
                                        if (textWidth <= 0f) return@let
                                        // NEITHER draws no fill or stroke, so the text stays
                                        // invisible but searchable. Scaling stretches the run to
                                        // the box: a box 51 units wide with text measuring 40
                                        // gives 127.5%.
                                        pdf.beginText(); pdf.setFont(font, size); pdf.setRenderingMode(RenderingMode.NEITHER); pdf.setHorizontalScaling(width / textWidth * 100f)
                                        // Image y grows downward and PDF y grows upward, so y is
                                        // flipped. Continuing the 2400x3105 example, left 200 maps
                                        // to x = 51, and the baseline sits 18% of the box height
                                        // above the box's bottom edge.
                                        pdf.setTextMatrix(Matrix.getTranslateInstance(box.lowerLeftX + region.left * box.width / raster.width, box.upperRightY - (region.bottom * box.height / raster.height) + 0.18f * height))
                                        pdf.showText(value); pdf.endText()
                                    } }
                                }
                            } finally { raster.recycle() }
                        } }
                    }
                }
                document.save(part)
            }
            textPart.writeText(texts.toString())
            // The layout file is moved last, so a build interrupted before this point leaves it
            // missing and forces a full rebuild on the next call.
            Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING); Files.move(textPart.toPath(), ocr.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val layoutPart = File(root, "ocr-layout-v2.part"); try { layoutPart.writeText(records.toString()); Files.move(layoutPart.toPath(), layout.toPath(), StandardCopyOption.REPLACE_EXISTING) } finally { layoutPart.delete() }
            File(root, "transfer.ajsdscan").delete(); return out
        } finally {
            // Runs on success and failure alike; after a successful move the deletes find no file.
            recognizer.close(); part.delete(); textPart.delete()
        }
    }
    /**
     * Each page parsed here comes from one record of the layout JSON.
     */
    fun pages(context: Context, source: File): List<OcrPage> { prepare(context, source); val records = JSONArray(File(source.parentFile, "ocr-layout-v2.json").readText())
        return (0 until records.length()).map { pageIndex -> val record = records.getJSONObject(pageIndex); val words = record.getJSONArray("words")
            // A missing confidence, or one of zero or below, becomes null.
            OcrPage(record.getInt("page"), record.getInt("width"), record.getInt("height"), record.getString("text"), (0 until words.length()).map { wordIndex -> val word = words.getJSONObject(wordIndex); OcrWord(word.getString("text"), word.getDouble("left").toFloat(), word.getDouble("top").toFloat(), word.getDouble("right").toFloat(), word.getDouble("bottom").toFloat(), word.optDouble("confidence", 0.0).toFloat().takeIf { it > 0f }) }) }
    }
    /**
     * index is zero-based, unlike the 1-based page field in the layout file; an out-of-range index
     * makes getString throw.
     */
    fun pageText(context: Context, source: File, index: Int): String { prepare(context, source); return JSONArray(File(source.parentFile, "ocr-v2.json").readText()).getString(index) }
}
