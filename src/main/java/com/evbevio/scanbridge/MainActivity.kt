/*
 * Builds the single Compose screen for scanning documents, pairing with a Windows receiver through
 * a QR code, and sending, sharing, previewing or deleting saved scans. ScanBridgeScreen keeps all
 * its state in remembered holders and passes them to top-level helpers. Those helpers write the
 * status text and set one shared busy flag that disables most action buttons while work runs. Scan
 * results come back through an activity-result launcher into processScan, and pairing runs in
 * runPairing. Sends and shares launch coroutines that do their file and network work on the IO
 * dispatcher and clear busy in a finally block.
 */
package com.evbevio.scanbridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry activity, whose whole interface is the ScanBridgeScreen composable.
 */
class MainActivity: ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { ScanBridgeScreen() } } }

@Composable
fun ScanBridgeScreen() {
    // requireNotNull throws when no activity hosts the composition. The activity then serves as
    // context for storage, the scanners and FileProvider.
    val activity = requireNotNull(LocalActivity.current)
    val storage = remember { ScanStorage(activity) }
    val pairingStore = remember { PairingStore(activity) }
    val scope = rememberCoroutineScope()
    // Loaded from storage only on the first composition. After that, the list changes through
    // refreshList or through the helpers that receive it.
    val documents = remember { mutableStateListOf<ScanDocument>().also { it.addAll(storage.list()) } }
    val receiver = remember { mutableStateOf(pairingStore.load()) }
    // Client, batch, type and the preview selection survive activity recreation through
    // rememberSaveable. Status, busy, the delete flag and the tab return to their defaults.
    val client = rememberSaveable { mutableStateOf("Client_001") }
    // BASIC_ISO_DATE gives eight digits for year, month and day, so the default batch ID passes
    // the check in startScan.
    val batch = rememberSaveable { mutableStateOf("batch_${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}") }
    val type = rememberSaveable { mutableStateOf("purchase") }
    val status = remember { mutableStateOf("Scan documents offline, then pair with Windows") }
    val busy = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf(false) }
    // 0 shows the scan form and 1 shows the transfer tools.
    val selectedTabIndex = remember { mutableStateOf(0) }
    // A non-null ID that matches a saved document opens ScanPreview further down.
    val selectedDocumentId = rememberSaveable { mutableStateOf<String?>(null) }
    // A result other than RESULT_OK, such as a cancelled scan, is dropped without any status
    // message. So is a result that ML Kit cannot parse.
    val scannerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { activityResult ->
        if (activityResult.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val result = GmsDocumentScanningResult.fromActivityResultIntent(activityResult.data) ?: return@rememberLauncherForActivityResult
        // busy is set right away, before the coroutine starts, so scan and send stay disabled
        // while the import runs. Both busy and the status are handed on to processScan.
        busy.value = true
        scope.launch {
            processScan(storage, result, type, client, batch, documents, status, selectedDocumentId, busy)
        }
    }
    // Recounted on every recomposition, so the send button, its label and the Transfers chip
    // follow changes to documents.
    val pending = documents.count { !it.sent }

    Scaffold { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("AJSD ScanBridge", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Scan, view and share documents · Transfer to Windows over Wi-Fi", style = MaterialTheme.typography.bodySmall)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        receiver.value?.let { "Windows paired: ${it.host}:${it.port}" } ?: "No Windows PC paired",
                        fontWeight = FontWeight.Medium,
                    )
                    Text("Pending: $pending  ·  Saved: ${documents.size}")
                    Text(status.value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // If parsePairingQr throws, only the status changes. busy is set only
                        // after the QR parses, and the flag is handed to runPairing.
                        OutlinedButton(
                            enabled = !busy.value,
                            onClick = {
                                val scanner = GmsBarcodeScanning.getClient(activity)
                                scanner.startScan().addOnSuccessListener { code ->
                                    try {
                                        val pairing = parsePairingQr(code.rawValue.orEmpty())
                                        busy.value = true
                                        scope.launch {
                                            runPairing(pairingStore, pairing, activity, status, receiver, busy)
                                        }
                                    } catch (e: Exception) {
                                        status.value = "Invalid pairing QR: ${e.message}"
                                    }
                                }.addOnFailureListener { e ->
                                    status.value = "QR scanner unavailable: ${e.message}"
                                }
                            },
                        ) { Text(if (receiver.value == null) "Pair via QR" else "Pair another PC") }
                        // Unpairing clears only the stored pairing and the in-memory receiver. No
                        // request is sent to Windows.
                        if (receiver.value != null) {
                            TextButton(
                                enabled = !busy.value,
                                onClick = {
                                    pairingStore.remove()
                                    receiver.value = null
                                    status.value = "Device unpaired on phone"
                                },
                            ) { Text("Unpair phone") }
                        }
                    }
                    // filterNot copies the unsent documents at the moment of the tap, so later
                    // changes to the list do not alter this batch.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && pending > 0 && receiver.value != null,
                        onClick = {
                            sendDocuments(
                                scope, busy, receiver, status, storage, selectedDocumentId, activity, documents, documents.filterNot { it.sent }
                            )
                        },
                    ) { Text(if (busy.value) "Working…" else "Send all pending to Windows ($pending)") }
                    Text(
                        if (receiver.value == null) "Open the Windows receiver, connect both devices to the same Wi-Fi, then tap Pair via QR."
                        else "Keep the Windows receiver open and both devices on the same Wi-Fi.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = selectedTabIndex.value == 0, onClick = { selectedTabIndex.value = 0 }, label = { Text("Scan") })
                FilterChip(selected = selectedTabIndex.value == 1, onClick = { selectedTabIndex.value = 1 }, label = { Text("Transfers ($pending)") })
            }
            if (selectedTabIndex.value == 0) {
                Text("Document type", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The type is kept as the raw string purchase or bank_statement and is read
                    // when a scan is processed.
                    FilterChip(selected = type.value == "purchase", onClick = { type.value = "purchase" }, label = { Text("Purchase invoice") })
                    FilterChip(selected = type.value == "bank_statement", onClick = { type.value = "bank_statement" }, label = { Text("Bank statement") })
                }
                OutlinedTextField(client.value, { client.value = it }, label = { Text("Client ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(batch.value, { batch.value = it }, label = { Text("Batch ID") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Button(
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { startScan(activity, client, batch, status, scannerLauncher) },
                ) { Text("Scan and store document") }
                Text(
                    "To capture multiple invoices, scan each invoice separately under the same Batch ID.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "Use Send all pending to Windows above, or send a single document below.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only when at least one delivered scan exists, and it opens a confirmation
                // dialog instead of deleting at once.
                if (documents.any { it.sent }) {
                    OutlinedButton(
                        enabled = !busy.value,
                        onClick = { pendingDelete.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Remove already delivered scans from this phone") }
                }
            }
            HorizontalDivider()
            Text("Saved documents", fontWeight = FontWeight.SemiBold)
            if (documents.isEmpty()) Text("No scans yet", style = MaterialTheme.typography.bodySmall)
            // Each saved document gets a card inside the scrolling Column, so all cards are
            // composed together.
            documents.forEach { doc ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Any type other than purchase is labelled as a bank statement.
                        Text("${doc.client} · ${if (doc.type == "purchase") "Purchase" else "Bank statement"}", fontWeight = FontWeight.Medium)
                        Text("${doc.pages} pages · ${doc.batch}", style = MaterialTheme.typography.bodySmall)
                        Text(
                            if (doc.sent) "Delivered to Windows" else "Pending transfer",
                            color = if (doc.sent) Color(0xFF155C52) else Color(0xFF99621A),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Disabled while busy, when no receiver is paired, and for documents
                        // already delivered.
                        Button(
                            enabled = !busy.value && receiver.value != null && !doc.sent,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                sendDocuments(
                                    scope, busy, receiver, status, storage, selectedDocumentId, activity, documents, listOf(doc)
                                )
                            },
                        ) { Text(if (doc.sent) "Delivered to Windows" else "Send to Windows") }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(enabled = !busy.value, onClick = { selectedDocumentId.value = doc.id }) {
                                Text("Preview")
                            }
                            OutlinedButton(enabled = !busy.value, onClick = {
                                shareDocument(scope, busy, status, activity, storage, doc)
                            }) { Text("Share") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }

    // The preview stays open only while the selected ID still matches a document, so removing that
    // document closes it. Its send action is null when no receiver is paired or the document is
    // already delivered. Closing the preview clears the selection.
    documents.firstOrNull { it.id == selectedDocumentId.value }?.let { selected ->
        ScanPreview(
            selected,
            storage,
            busy.value,
            { shareDocument(scope, busy, status, activity, storage, selected) },
            if (receiver.value != null && !selected.sent) {
                {
                    sendDocuments(
                        scope,
                        busy,
                        receiver,
                        status,
                        storage,
                        selectedDocumentId,
                        activity,
                        documents,
                        listOf(selected),
                    )
                }
            } else {
                null
            },
            status.value,
            { selectedDocumentId.value = null },
        )
    }

    // deleteSent returns the count shown in the status. refreshList then reloads the list so that
    // removed cards disappear.
    if (pendingDelete.value) {
        AlertDialog(
            onDismissRequest = { pendingDelete.value = false },
            title = { Text("Remove delivered scans from this phone?") },
            text = { Text("Delivered PDFs will be deleted from the phone. Undelivered scans will remain exactly where they are.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val removed = storage.deleteSent()
                        refreshList(documents, storage)
                        pendingDelete.value = false
                        status.value = "Removed $removed delivered scan(s) from this phone"
                    },
                ) { Text("Remove delivered") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Refills the same list instead of replacing it, so the state list that ScanBridgeScreen observes
 * triggers a recomposition.
 */
fun refreshList(documents: MutableList<ScanDocument>, storage: ScanStorage) {
    documents.clear(); documents.addAll(storage.list())
}

/**
 * Runs one send in a coroutine. It hands the paired receiver and the chosen documents to the
 * nine-argument sendDocuments overload on the IO dispatcher, then builds the final status from two
 * counters.
 */
private fun sendDocuments(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    receiver: MutableState<SavedReceiver?>,
    status: MutableState<String>,
    storage: ScanStorage,
    selectedDocumentId: MutableState<String?>,
    activity: Activity,
    documents: SnapshotStateList<ScanDocument>,
    pendingDocuments: List<ScanDocument>,
) {
    // The guards run in order: busy, then a paired receiver, then a non-empty list. Every guard
    // except busy leaves a status message. busy is set before the launch, so a second tap is
    // refused.
    if (busy.value) return
    val paired = receiver.value ?: run { status.value = "First pair with the Windows receiver"; return }
    if (pendingDocuments.isEmpty()) { status.value = "No pending documents"; return }
    busy.value = true
    status.value = "Connecting to Windows receiver…"
    scope.launch {
        try {
            // Mutable int holders are passed to the overload and read after it returns. A
            // fieldsStillPending value above zero selects the message that invoice fields still
            // wait on a receiver update.
            val sentCount = Ref.IntRef()
            val fieldsStillPending = Ref.IntRef()
            withContext(Dispatchers.IO) {
                sendDocuments(paired, pendingDocuments, storage, fieldsStillPending, sentCount, selectedDocumentId, status, activity, documents)
            }
            status.value = if (fieldsStillPending.element > 0) {
                "Delivered ${sentCount.element} complete document(s). ${fieldsStillPending.element} invoice PDF(s) received, but fields remain pending: the Windows receiver needs an invoice-data update."
            } else {
                "Successfully delivered ${sentCount.element} complete document(s) to Windows"
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the scope can stop the coroutine, and the finally block
            // still clears busy.
            throw exception
        } catch (exception: Exception) {
            // Any other failure keeps the scans on the phone and shows the exception message.
            status.value = "Transfer interrupted: ${exception.message}. Scans remain on the phone; retry Send."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Builds the share file on the IO dispatcher. Then, back on the scope's dispatcher, it wraps the
 * file in a FileProvider URI and opens the system chooser.
 */
private fun shareDocument(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    activity: Activity,
    storage: ScanStorage,
    document: ScanDocument,
) {
    busy.value = true
    status.value = "Preparing PDF for sharing…"
    scope.launch {
        try {
            val shareFile = withContext(Dispatchers.IO) { shareDocumentFile(storage, document) }

            // The authority must match a FileProvider declared as packageName plus .scanfiles. A
            // mismatch makes getUriForFile throw IllegalArgumentException, which leads to the
            // generic could-not-prepare message.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".scanfiles", shareFile)
            activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, shareFile.nameWithoutExtension)
                        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the read
                        // grant pass through the chooser to the app the user picks.
                        clipData = ClipData.newUri(activity.contentResolver, shareFile.name, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Share scanned PDF",
                ),
            )
            // Set once the chooser opens. Whether the share itself succeeds is not reported.
            status.value = "Choose an app to share your PDF."
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: ActivityNotFoundException) {
            // Raised when no activity can handle the chooser intent.
            status.value = "No app is available to share PDFs. Install a compatible app and try again."
        } catch (_: Exception) {
            status.value = "Could not prepare this PDF. Check that the saved scan is still available and try again."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Checks the trimmed IDs before opening the scanner: 1 to 80 letters, digits, dots, underscores or
 * dashes, and not . or .. alone. For example, Client_001 with surrounding spaces passes after
 * trimming, my client fails on its inner space, and .. fails the explicit check.
 */
private fun startScan(
    activity: Activity, client: MutableState<String>, batch: MutableState<String>, status: MutableState<String>,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    val cleanClient = client.value.trim(); val cleanBatch = batch.value.trim()
    if (!Regex("[A-Za-z0-9._-]{1,80}").matches(cleanClient) || cleanClient in setOf(".", "..") ||
        !Regex("[A-Za-z0-9._-]{1,80}").matches(cleanBatch) || cleanBatch in setOf(".", "..")
    ) { status.value = "Client and batch IDs: 1-80 letters, digits, dots, underscores, dashes. No spaces."; return }
    // Full scanner mode returns JPEG pages plus a PDF, limits one scan to 40 pages and does not
    // allow gallery import.
    val options = GmsDocumentScannerOptions.Builder()
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .setPageLimit(40)
        .setGalleryImportAllowed(false)
        .build()
    // The scanner intent is fetched asynchronously. On success it is launched through
    // scannerLauncher, whose callback handles the result. On failure only the status is set.
    GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
        .addOnSuccessListener { launcher.launch(IntentSenderRequest.Builder(it).build()) }
        .addOnFailureListener { status.value = "Scanner unavailable: ${it.message}" }
}
