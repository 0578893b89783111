/*
 * Saves a scanned document with its invoice analysis by delegating the whole call to the given
 * storage.
 */
package com.evbevio.scanbridge

suspend fun saveInvoiceBlock(storage: ScanStorage, document: ScanDocument, checked: InvoiceAnalysis) {
    storage.saveInvoice(document, checked)
}
