/*
 * Delegates to storage to produce the document's PDF for sharing.
 */
package com.evbevio.scanbridge

import java.io.File

internal suspend fun shareDocumentFile(
    storage: ScanStorage,
    doc: ScanDocument,
): File = storage.sharePdf(doc)
