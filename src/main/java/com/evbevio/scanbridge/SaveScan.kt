/*
 * Reads the type, client and batch states and passes them with the scan result to storage.save.
 */
package com.evbevio.scanbridge

import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

fun saveScan(
    storage: ScanStorage,
    result: GmsDocumentScanningResult,
    docTypeState: MutableState<String>,
    clientState: MutableState<String>,
    batchState: MutableState<String>,
): ScanDocument {
    return storage.save(
        result,
        docTypeState.value,
        clientState.value.trim(),
        batchState.value.trim(),
    )
}
