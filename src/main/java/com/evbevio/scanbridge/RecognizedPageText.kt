/*
 * Fetches the stored text for the selected page, with a message for blank text and a retry hint
 * for any failure except cancellation, which is rethrown.
 */
package com.evbevio.scanbridge

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun recognizedPageText(
    storage: ScanStorage,
    document: ScanDocument,
    pageIndex: MutableState<Int>
): String = try {
    storage.pageText(document, pageIndex.value)
        .ifBlank { "No text found on this page." }
} catch (exception: CancellationException) {
    throw exception
} catch (_: Exception) {
    "Could not recognize text. Tap Retry text, or try a clearer scan."
}
