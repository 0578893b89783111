/*
 * Renders one page of a stored scan's PDF into a bitmap for on-screen preview and returns it with
 * the document's page count. Any failure other than cancellation becomes a PreviewPage carrying a
 * user-facing error instead of a bitmap.
 */
package com.evbevio.scanbridge

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.math.min

internal suspend fun loadPreviewPage(
    storage: ScanStorage,
    document: ScanDocument,
    pageIndex: MutableState<Int>
): PreviewPage {
    return try {
        ParcelFileDescriptor.open(
            storage.pdfFile(document),
            ParcelFileDescriptor.MODE_READ_ONLY
        ).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                require(renderer.pageCount > 0) {
                    "This PDF has no pages."
                }
                // An out-of-range index is clamped, not rejected: index 7 in a 3-page PDF opens
                // index 2.
                renderer.openPage(
                    pageIndex.value.coerceIn(0, renderer.pageCount - 1)
                ).use { page ->
                    val scale = min(
                        1_200f / page.width,
                        1_800f / page.height
                    )
                    // The scale fits the page inside 1200x1800 keeping its aspect ratio: a 600x800
                    // page gives min(2.0, 2.25) = 2.0, so 1200x1600, and coerceAtLeast(1) stops a
                    // tiny page from giving a zero dimension.
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).toInt().coerceAtLeast(1),
                        (page.height * scale).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    bitmap.eraseColor(Color.WHITE)

                    try {
                        page.render(
                            bitmap,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                        )
                        PreviewPage(
                            bitmap = bitmap,
                            pageCount = renderer.pageCount
                        )
                    } catch (exception: Exception) {
                        // The bitmap is handed out only on success, so it is recycled here before
                        // the failure reaches the outer handler.
                        bitmap.recycle()
                        throw exception
                    }
                }
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an unreadable-PDF
        // error.
        throw exception
    } catch (exception: Exception) {
        PreviewPage(
            error = "Could not open this saved PDF. Try sharing it with a PDF reader."
        )
    }
}
