/*
 * Runs on-device text recognition over every page of a PDF and caches per-word results as JSON
 * beside it, keyed by the PDF's SHA-256 so an unchanged file is served from the cache. Each page
 * is rendered, turned into a high-contrast grayscale copy and passed to ML Kit, and words with
 * bounding boxes are kept with the page's pixel size and full text. Both the cached and the fresh
 * result go through decode, so callers get the same OcrPage objects either way.
 */
package com.evbevio.scanbridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ScanRecheck {
    /**
     * Synchronized on the object, so all calls run one at a time and two callers never write the
     * shared temporary and cache files together.
     */
    @Synchronized
    fun pages(source: File): List<OcrPage> {
        // The cache name is fixed per directory, so a different PDF in the same directory fails
        // the signature check and overwrites it.
        val cache = File(source.parentFile, "ocr-recheck-v1.json")
        val signature = ScanStorage.sha256(source)

        if (cache.isFile) {
            // Only JSONException is caught, including those thrown by decode for missing or
            // mistyped keys; I/O errors from readText still reach the caller.
            try {
                val cached = JSONObject(cache.readText())
                if (cached.optString("source_sha256") == signature) {
                    return decode(cached.getJSONArray("pages"))
                }
            } catch (_: JSONException) {
                // Re-run OCR instead of trusting damaged cache data.
            }
        }

        val result = JSONArray()
        TextRecognition
            .getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            .use { recognizer ->
                ParcelFileDescriptor.open(
                    source,
                    ParcelFileDescriptor.MODE_READ_ONLY
                ).use { descriptor ->
                    PdfRenderer(descriptor).use { pdfRenderer ->
                        for (index in 0 until pdfRenderer.pageCount) {
                            // Recognition renders at up to 1800x2400 keeping aspect ratio: a
                            // 600x800 page gives min(3.0, 3.0) = 3.0, a 1800x2400 bitmap.
                            pdfRenderer.openPage(index).use { page ->
                                val renderScale = min(
                                    1_800f / page.width,
                                    2_400f / page.height
                                )
                                val clean = Bitmap.createBitmap(
                                    (page.width * renderScale).toInt()
                                        .coerceAtLeast(1),
                                    (page.height * renderScale).toInt()
                                        .coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                // Declared outside the try so the finally block can recycle it
                                // whether or not creation was reached.
                                var enhanced: Bitmap? = null
                                try {
                                    clean.eraseColor(Color.WHITE)
                                    page.render(
                                        clean,
                                        null,
                                        null,
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                    )
                                    enhanced = Bitmap.createBitmap(
                                        clean.width,
                                        clean.height,
                                        Bitmap.Config.ARGB_8888
                                    )

                                    // Saturation 0 makes the page gray, and postConcat then
                                    // applies the second matrix, which scales each channel by 1.15
                                    // and subtracts 19, leaving alpha alone: gray 127 stays about
                                    // 127, 40 drops to 27, and 255 would reach 274 and clamps to
                                    // white.
                                    val contrast = ColorMatrix().apply {
                                        setSaturation(0f)
                                        postConcat(
                                            ColorMatrix(
                                                floatArrayOf(
                                                    1.15f, 0f, 0f, 0f, -19f,
                                                    0f, 1.15f, 0f, 0f, -19f,
                                                    0f, 0f, 1.15f, 0f, -19f,
                                                    0f, 0f, 0f, 1f, 0f
                                                )
                                            )
                                        )
                                    }
                                    // Only enhanced receives the filter; clean stays unfiltered
                                    // and supplies the page size recorded below.
                                    Canvas(enhanced).drawBitmap(
                                        clean,
                                        0f,
                                        0f,
                                        Paint().apply {
                                            colorFilter =
                                                ColorMatrixColorFilter(contrast)
                                        }
                                    )
                                    // Tasks.await blocks until recognition finishes and throws if
                                    // called on the main thread, so pages must run on a background
                                    // thread.
                                    val text = Tasks.await(
                                        recognizer.process(
                                            InputImage.fromBitmap(enhanced, 0)
                                        )
                                    )
                                    val words = JSONArray()
                                    text.textBlocks
                                        .flatMap { it.lines }
                                        .flatMap { it.elements }
                                        .forEach { element ->
                                            val box = element.boundingBox ?: return@forEach
                                            // Box coordinates are pixels of the rendered bitmap,
                                            // which is why width and height below are stored in
                                            // those pixels rather than PDF points.
                                            words.put(
                                                JSONObject()
                                                    .put("text", element.text)
                                                    .put("left", box.left)
                                                    .put("top", box.top)
                                                    .put("right", box.right)
                                                    .put("bottom", box.bottom)
                                                    .put(
                                                        "confidence",
                                                        element.confidence
                                                    )
                                            )
                                        }
                                    // number is 1-based: the page at index 0 is stored as 1.
                                    result.put(
                                        JSONObject()
                                            .put("number", index + 1)
                                            .put("width", clean.width)
                                            .put("height", clean.height)
                                            .put("text", text.text)
                                            .put("words", words)
                                    )
                                } finally {
                                    // Both bitmaps are recycled even when rendering or recognition
                                    // throws.
                                    enhanced?.recycle()
                                    clean.recycle()
                                }
                            }
                        }
                    }
                }

                // Writing to a temporary file and then moving it means a failed write leaves any
                // earlier cache untouched instead of half-written.
                val temporary = File(source.parentFile, "ocr-recheck-v1.part")
                try {
                    temporary.writeText(
                        JSONObject()
                            .put("source_sha256", signature)
                            .put("pages", result)
                            .toString()
                    )
                    Files.move(
                        temporary.toPath(),
                        cache.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (error: Throwable) {
                    // The temporary file is removed and the error rethrown, so a failed cache
                    // write fails the whole call even after recognition succeeded.
                    temporary.delete()
                    throw error
                }
                temporary.delete()
                return decode(result)
            }
    }

    /**
     * The get methods throw JSONException on missing or mistyped keys; in pages that happens
     * inside the cache try for cached data, but not for fresh results.
     */
    private fun decode(pages: JSONArray): List<OcrPage> =
        (0 until pages.length()).map { pageIndex ->
            val page = pages.getJSONObject(pageIndex)
            val words = page.getJSONArray("words")
            OcrPage(
                number = page.getInt("number"),
                width = page.getInt("width"),
                height = page.getInt("height"),
                text = page.getString("text"),
                words = (0 until words.length()).map { wordIndex ->
                    val word = words.getJSONObject(wordIndex)
                    // A missing confidence defaults to 0.0, and any value of 0 or below becomes
                    // null, so a stored score of exactly 0 reads the same as none.
                    OcrWord(
                        text = word.getString("text"),
                        left = word.getDouble("left").toFloat(),
                        top = word.getDouble("top").toFloat(),
                        right = word.getDouble("right").toFloat(),
                        bottom = word.getDouble("bottom").toFloat(),
                        confidence = word.optDouble("confidence", 0.0)
                            .toFloat()
                            .takeIf { confidence -> confidence > 0f }
                    )
                }
            )
        }
}
