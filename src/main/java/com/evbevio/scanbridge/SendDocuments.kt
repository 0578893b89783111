/*
 * Sends queued documents to a saved receiver through one client, vetting purchase invoices before
 * upload. A single ping decides invoice-field support for the whole loop. Each item is packaged
 * and sent, then either marked sent or counted as pending. Compose state changes go through the
 * main dispatcher, and both counters accumulate for the caller to read.
 */
package com.evbevio.scanbridge

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendDocuments(
    receiver: SavedReceiver,
    queue: List<ScanDocument>,
    storage: ScanStorage,
    fieldsPending: Ref.IntRef,
    sent: Ref.IntRef,
    previewId: MutableState<String?>,
    status: MutableState<String>,
    activity: Activity,
    documents: SnapshotStateList<ScanDocument>,
) {
    val client = LocalClient(receiver.host, receiver.port, receiver.fingerprint)
    val invoiceSupported = InvoiceTransfer.isSupported(client.ping())
    for (item in queue) {
        if (item.type == "purchase") {
            val analysis = storage.analyzeInvoice(item)
            val verification = storage.verifyInvoice(item)
            // Purchases that are already reviewed, or that pass the automatic checks, continue
            // directly; others have their preview opened before requireReady runs.
            if (!analysis.reviewed && !InvoiceVerifier.canSendAutomatically(analysis, verification)) {
                withContext(Dispatchers.Main) { previewId.value = item.id }
                InvoiceVerifier.requireReady(analysis, verification)
            }
        }
        withContext(Dispatchers.Main) {
            status.value = "Preparing ${item.client} for Windows…"
        }
        val file = storage.packageFile(item)
        // Progress text arrives through the callback and is posted to the UI thread with
        // runOnUiThread.
        client.sendDocument(receiver, item, file) { text ->
            activity.runOnUiThread { status.value = text }
        }
        // At this point the file has already been transmitted; only the invoice fields and the
        // sent mark are withheld.
        if (item.type == "purchase" && !invoiceSupported) {
            // Receiver cannot take invoice fields yet; the document stays unsent.
            fieldsPending.element += 1
        } else {
            if (item.type == "purchase") {
                withContext(Dispatchers.Main) {
                    status.value = "Sending invoice details to Windows…"
                }
                client.sendInvoiceUnderstanding(receiver, item, storage.invoiceTransferPayload(item))
            }
            storage.markSent(item)
            sent.element += 1
        }
        // Reloads the visible list after every item, whether it was marked sent or left pending.
        withContext(Dispatchers.Main) { refreshList(documents, storage) }
    }
}
