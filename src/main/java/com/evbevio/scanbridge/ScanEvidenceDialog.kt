/*
 * Shows a dialog that puts an extracted value beside the part of the scanned page it was read
 * from. The region's page of the document's PDF is rendered off the main thread and cropped around
 * the region. Until that finishes the state is null and a spinner shows. It then holds a Result,
 * and the dialog shows either the cropped image or a fallback message.
 */
package com.evbevio.scanbridge

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ScanEvidenceDialog(
    document: ScanDocument,
    storage: ScanStorage,
    selection: EvidenceSelection,
    onClose: () -> Unit
) {
    // With no region the composable returns before creating any state, so no dialog is shown at
    // all.
    val region = selection.check.region ?: return
    // Keying on document.id and region restarts the render when either changes; the initial null
    // stands for "still loading".
    val image by produceState<Result<Bitmap>?>(null, document.id, region) {
        // File access and rendering run on the IO dispatcher, and each use block closes the
        // descriptor, renderer and page even when a step throws.
        value = withContext(Dispatchers.IO) {
            try {
                Result.success(
                    ParcelFileDescriptor.open(
                        storage.pdfFile(document),
                        ParcelFileDescriptor.MODE_READ_ONLY
                    ).use { descriptor ->
                        PdfRenderer(descriptor).use { renderer ->
                            renderer.openPage(region.page - 1).use { page ->
                                val scale = minOf(
                                    1_600f / page.width,
                                    2_200f / page.height
                                )
                                // region.page is 1-based, since openPage gets page - 1. The scale
                                // fits the page inside 1600 by 2200 pixels: a 612x792 page gives
                                // min(2.61, 2.78) = 2.61, so about 1600x2069.
                                val full = Bitmap.createBitmap(
                                    (page.width * scale).toInt().coerceAtLeast(1),
                                    (page.height * scale).toInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                try {
                                    // The bitmap is filled with white before rendering, so areas
                                    // the page does not paint are not left transparent.
                                    full.eraseColor(Color.WHITE)
                                    page.render(
                                        full,
                                        null,
                                        null,
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                    )
                                    // Crop the region with a small margin around it.
                                    val left = ((region.left - 0.02f) * full.width).toInt()
                                        .coerceIn(0, full.width - 1)
                                    // Region edges are fractions of the page, widened by 0.02 of
                                    // the bitmap's size; left 0.10 on width 1600 gives (0.08 *
                                    // 1600) = 128.
                                    val top = ((region.top - 0.02f) * full.height).toInt()
                                        .coerceIn(0, full.height - 1)
                                    // right and bottom are kept at least one pixel past left and
                                    // top, so the crop is never empty. An edge pushed past the
                                    // page is clamped, e.g. right 1.0 gives 1632, clamped to 1600.
                                    val right = ((region.right + 0.02f) * full.width).toInt()
                                        .coerceIn(left + 1, full.width)
                                    val bottom = ((region.bottom + 0.02f) * full.height).toInt()
                                        .coerceIn(top + 1, full.height)
                                    // When the crop covers the whole bitmap, createBitmap may
                                    // return full itself, which is why the next lines compare
                                    // identities.
                                    val crop = Bitmap.createBitmap(
                                        full,
                                        left,
                                        top,
                                        right - left,
                                        bottom - top
                                    )
                                    // The copy is independent of full, so it survives the recycle
                                    // in finally; crop is recycled only if it is a separate
                                    // object.
                                    crop.copy(Bitmap.Config.ARGB_8888, false).also {
                                        if (crop !== full) crop.recycle()
                                    }
                                } finally {
                                    full.recycle()
                                }
                            }
                        }
                    }
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the composition cancels the work
                // instead of recording a failure.
                throw e
            } catch (e: Exception) {
                // Any other error, such as a missing file or an out-of-range page, becomes a
                // failure that shows the fallback text.
                Result.failure(e)
            }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Compare ${selection.label.lowercase()}") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Extracted value", style = MaterialTheme.typography.labelLarge)
                // The extracted value is wrapped so the user can select and copy it.
                SelectionContainer {
                    Text(selection.value)
                }
                Text(
                    "Original scan · page ${region.page}",
                    style = MaterialTheme.typography.labelLarge
                )
                // null means rendering is still running; otherwise fold picks the image or the
                // message.
                when (val result = image) {
                    null -> CircularProgressIndicator()
                    else -> result.fold(
                        onSuccess = {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "Original scan region for ${selection.label}",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp)
                            )
                        },
                        onFailure = {
                            Text(
                                "Could not display this region. Use View page to " +
                                    "inspect the complete scan."
                            )
                        }
                    )
                }
                // The check's own message is shown under the scan, followed by a fixed caution
                // about OCR agreement.
                Text(selection.check.message, style = MaterialTheme.typography.bodySmall)
                Text(
                    "OCR agreement does not guarantee that the printed value was read correctly.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } }
    )
}
