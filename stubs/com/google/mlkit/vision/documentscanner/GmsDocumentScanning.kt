// Stand-in for ML Kit's document scanner (the camera and the scanner's own screens), for the app
// running under Robolectric. The JPEG page images that the setting scanbridge.scanner.pages names
// (paths joined by the path separator) play the captured pages: the scan turns them into what the
// real scanner returns, one PDF of those pages and one JPEG per page in the app's cache, and hands
// the result to the app's launcher callback as RESULT_OK. With no images the user cancelled.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File
import org.robolectric.Shadows

object GmsDocumentScanning {
    const val PAGES_SETTING = "scanbridge.scanner.pages"

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val sender = PendingIntent.getActivity(
            activity, 0, Intent("com.google.mlkit.vision.documentscanner.SCAN").setPackage(activity.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        ).intentSender
        // The app launches the sender from this task's success listener, which runs on the main
        // thread next; the scan finishes right after that launch.
        val main = Handler(Looper.getMainLooper())
        main.post { main.post { finish(activity as ComponentActivity, sender) } }
        return Tasks.forResult(sender)
    }

    private fun finish(activity: ComponentActivity, sender: IntentSender) {
        val request = Shadows.shadowOf(activity).lastIntentSenderRequest?.takeIf { it.intentSender == sender } ?: return
        val images = System.getProperty(GmsDocumentScanning.PAGES_SETTING).orEmpty()
            .split(File.pathSeparator).filter { it.isNotBlank() }.map(::File).take(options.pageLimit)
        val data = if (images.isEmpty()) null else scan(activity, images)
        activity.activityResultRegistry.dispatchResult(request.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    private fun scan(activity: Activity, images: List<File>): Intent {
        val folder = File(activity.cacheDir, "mlkit_docscan/${System.nanoTime()}").apply { mkdirs() }
        val pages = images.mapIndexed { index, image -> image.copyTo(File(folder, "page_${index + 1}.jpg")) }
        val result = Intent().putStringArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES, ArrayList(pages.map { Uri.fromFile(it).toString() }))
        if (GmsDocumentScannerOptions.RESULT_FORMAT_PDF in options.resultFormats) {
            PDFBoxResourceLoader.init(activity.applicationContext)
            val pdf = File(folder, "document.pdf")
            PDDocument().use { document ->
                pages.forEach { page ->
                    val image = JPEGFactory.createFromImage(document, BitmapFactory.decodeFile(page.path))
                    val pdfPage = PDPage(PDRectangle(image.width.toFloat(), image.height.toFloat()))
                    document.addPage(pdfPage)
                    PDPageContentStream(document, pdfPage).use { it.drawImage(image, 0f, 0f) }
                }
                document.save(pdf)
            }
            result.putExtra(GmsDocumentScanningResult.EXTRA_PDF, Uri.fromFile(pdf).toString())
        }
        return result
    }
}
