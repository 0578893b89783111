/*
 * Shows a scanned document in a full-screen dialog, one page at a time: as the page image, as OCR
 * text, or, for purchase documents, as an invoice details panel. The chosen page and view are
 * saved per document id. Two producers load data off the main thread: one loads the page preview
 * whenever the document or page changes, and the other recognizes text only while the text view is
 * open, rerunning when a retry counter changes. A Prev/Next row drives the page index, and the
 * details panel can also jump to a page and switch back to the scan view. Sharing, sending and
 * closing are passed up to the caller through callbacks.
 */
package com.evbevio.scanbridge

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ScanPreview(
    document: ScanDocument,
    storage: ScanStorage,
    busy: Boolean,
    onShare: () -> Unit,
    onSend: (() -> Unit)?,
    transferStatus: String,
    onClose: () -> Unit,
) {
    // Saved per document id, so opening another document starts at the first page while rotation
    // keeps the current one. The holder itself is handed to both loaders, and pageIndex below
    // reads and writes through it.
    val pageIndexState = rememberSaveable(document.id) { mutableStateOf(0) }
    var pageIndex by pageIndexState
    var view by rememberSaveable(document.id) {
        // Purchase documents open on the details view and every other type on the scan image; the
        // view string is one of "scan", "text" or "invoice".
        mutableStateOf(if (document.type == "purchase") "invoice" else "scan")
    }
    val showText = view == "text"
    // Serves only as a key for the OCR producer: each increment restarts it, even on the same
    // page.
    var retry by remember { mutableStateOf(0) }
    val recognized = produceState<String?>(null, document.id, pageIndex, showText, retry) {
        // Cleared first so the previous page's text is not shown while the new page is recognized;
        // when the text view is closed the producer stops here and value stays null.
        value = null
        if (showText) value = withContext(Dispatchers.IO) { recognizedPageText(storage, document, pageIndexState) }
    }
    val page = produceState(PreviewPage(), document.id, pageIndex) {
        // Reset to an empty page before loading, so the old bitmap is not shown under the new page
        // number and the Prev/Next buttons stay disabled until this load ends.
        value = PreviewPage()
        value = withContext(Dispatchers.IO) { loadPreviewPage(storage, document, pageIndexState) }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(document.client, style = MaterialTheme.typography.titleLarge)
                Text(document.batch, style = MaterialTheme.typography.bodySmall)
                Text(transferStatus, style = MaterialTheme.typography.bodySmall)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onClose) { Text("Close") }
                    // Disabled while busy, so repeated taps start only one share.
                    OutlinedButton(onClick = onShare, enabled = !busy) {
                        Text(if (busy) "Preparing…" else "Share PDF")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = view == "scan",
                        onClick = { view = "scan" },
                        label = { Text("Scan") },
                    )
                    FilterChip(
                        selected = showText,
                        onClick = { view = "text" },
                        label = { Text("Text") },
                    )
                    if (document.type == "purchase") {
                        FilterChip(
                            selected = view == "invoice",
                            onClick = { view = "invoice" },
                            label = { Text("Details") },
                        )
                    }
                }
                if (showText) {
                    // Bumping retry changes a key of the OCR producer, which clears the text and
                    // recognizes the page again.
                    TextButton(onClick = { retry++ }) { Text("Retry OCR") }
                }
                if (showText) {
                    Text(
                        "Long-press text to select and copy. OCR can misread numbers; check against the scan.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Weight 1 gives the content box all the height left between the header rows and
                // the pager row.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    val bitmap = page.value.bitmap
                    // Branch order matters: the details view wins over everything, a null OCR
                    // result means recognition is still running, and a load error is shown before
                    // any bitmap.
                    when {
                        // The details panel reports pages as 1-based numbers, which are turned
                        // 0-based and clamped, so with 5 pages a request for page 7 opens index 4
                        // and page 0 opens index 0. coerceIn needs document.pages to be at least
                        // 1.
                        view == "invoice" -> InvoiceDetails(
                            document = document,
                            storage = storage,
                            busy = busy,
                            onSend = onSend,
                            onViewPage = {
                                pageIndex = (it - 1).coerceIn(0, document.pages - 1)
                                view = "scan"
                            },
                        )
                        showText && recognized.value == null -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                            Text("Recognizing document text…")
                        }
                        showText -> {
                            // Keyed on the page, so each page's text starts scrolled to the top.
                            val scroll = remember(pageIndex, showText) { ScrollState(0) }
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(scroll),
                            ) {
                                SelectionContainer {
                                    Text(recognized.value.orEmpty())
                                }
                            }
                        }
                        // The loader's error message takes the image's place, and the pager still
                        // counts the page as loaded.
                        page.value.error != null -> Text(page.value.error!!)
                        bitmap != null -> {
                            // A fresh scroll state per page, so each image opens at its top.
                            val scroll = remember(pageIndex) { ScrollState(0) }
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(scroll),
                            ) {
                                // The aspect ratio keeps the page's proportions at full width. A
                                // 1000 by 1400 bitmap gives 0.714, so on a 360 dp wide box it is
                                // 504 dp tall and scrolls if the box is shorter.
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Scanned document, page ${pageIndex + 1}",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(bitmap.width.toFloat() / bitmap.height.toFloat()),
                                )
                            }
                        }
                        else -> CircularProgressIndicator()
                    }
                }
                // The pager is hidden in the details view, which moves between pages only through
                // onViewPage.
                if (view != "invoice") {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A page that failed to load counts as loaded, so the user can move off it.
                        val loaded = page.value.bitmap != null || page.value.error != null
                        TextButton(
                            onClick = { pageIndex-- },
                            enabled = loaded && pageIndex > 0,
                        ) { Text("Prev") }
                        // pageCount is 0 until a page has loaded, and on an error page. Until then the
                        // total falls back to document.pages, so "Page 1 of 5" shows during the first
                        // load.
                        val total = page.value.pageCount.takeIf { it > 0 } ?: document.pages
                        // pageIndex is 0-based, so index 0 shows as "Page 1".
                        Text("Page ${pageIndex + 1} of $total")
                        // With a total of 5, Next is enabled up to index 3 and disabled on index
                        // 4, the last page.
                        TextButton(
                            onClick = { pageIndex++ },
                            enabled = loaded && pageIndex + 1 < total,
                        ) { Text("Next") }
                    }
                }
            }
        }
    }
}
