/*
 * Verifies a scanned document's invoice through the given storage and returns that storage's
 * result unchanged.
 */
package com.evbevio.scanbridge

suspend fun verifyInvoiceBlock(storage: ScanStorage, document: ScanDocument): InvoiceVerification =
    storage.verifyInvoice(document)
