/*
 * Saves a scan on the IO dispatcher and refreshes the shown list. Purchase scans also get their
 * invoice verified and their preview opened, and busy is cleared in every outcome.
 */
package com.evbevio.scanbridge

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processScan(
    storage: ScanStorage,
    result: GmsDocumentScanningResult,
    docTypeState: MutableState<String>,
    clientState: MutableState<String>,
    batchState: MutableState<String>,
    documents: SnapshotStateList<ScanDocument>,
    status: MutableState<String>,
    previewId: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Saving runs on IO, and refreshList is reached only after the save has returned.
        val saved = withContext(Dispatchers.IO) { saveScan(storage, result, docTypeState, clientState, batchState) }
        refreshList(documents, storage)
        // Only the type "purchase" goes on to verification, and any other type stops here after
        // the status update.
        if (saved.type != "purchase") {
            status.value = "Scan saved. Tap Send to Windows to send it to your paired receiver."
            return
        }
        status.value = "Scan saved. Reading fields and comparing a second OCR pass…"
        try {
            withContext(Dispatchers.IO) { storage.verifyInvoice(saved) }
            previewId.value = saved.id
            status.value = "Invoice details ready. Review fields and items in View scan → Invoice."
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            status.value = "Scan saved. Analysis could not finish; open View scan → Invoice to retry."
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exc: Exception) {
        status.value = "Could not save scan: ${exc.message}"
    } finally {
        busy.value = false
    }
}
