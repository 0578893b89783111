/*
 * Hands a saved scan to storage.verifyInvoice and returns its result.
 */
package com.evbevio.scanbridge

fun verifySavedInvoice(storage: ScanStorage, saved: ScanDocument): InvoiceVerification {
    return storage.verifyInvoice(saved)
}
