/*
 * Builds the upload payload for a verified purchase invoice, checks a health reply for the invoice
 * capability and checks the storage receipt that comes back. A caller checks isSupported first,
 * then payload, then compares the reply with requireReceipt using the payload's hash.
 */
package com.evbevio.scanbridge

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object InvoiceTransfer {
    const val CAPABILITY = "invoice_understanding_v1"
    /**
     * Only an array element equal to the capability string counts. A missing array gives null,
     * which the comparison with true turns into false.
     */
    fun isSupported(health: JSONObject): Boolean = health.optJSONArray("capabilities")?.let { array -> (0 until array.length()).any { array.opt(it) == CAPABILITY } } == true

    fun payload(doc: ScanDocument, analysis: InvoiceAnalysis, verification: InvoiceVerification, pdfSha256: String): JSONObject {
        InvoiceVerifier.requireReady(analysis, verification)
        // Both hashes must be exactly 64 lowercase hex characters, so uppercase digests are
        // rejected.
        require(verification.sourceSha256.matches(Regex("[a-f0-9]{64}")))
        require(doc.type == "purchase")
        require(pdfSha256.matches(Regex("[a-f0-9]{64}")))
        val fieldChecks = JSONObject()
        verification.fields.forEach { (key, check) -> fieldChecks.put(key, check.json()) }
        val rowChecks = JSONArray()
        // Each row becomes one object of checks keyed by column, and rows keep their list order.
        verification.items.forEach { row -> rowChecks.put(JSONObject().also { checks -> row.forEach { (key, check) -> checks.put(key, check.json()) } }) }
        return JSONObject()
            .put("schema_version", 1)
            .put("document_id", doc.id)
            .put("document_type", doc.type)
            .put("client_reference", doc.client)
            .put("batch_id", doc.batch)
            .put("source_pdf_sha256", pdfSha256)
            .put("original_pdf_sha256", verification.sourceSha256)
            .put("approved_for_transfer", true)
            .put("approval_method", if (analysis.reviewed) "human_review" else "two_ocr_and_arithmetic_checks")
            .put("understanding", InvoiceJson.encode(analysis))
            .put("verification", JSONObject()
                .put("method", "two-ocr-reads-with-conditional-human-review-v1")
                .put("visual_accuracy_guaranteed", false)
                .put("reviewed", analysis.reviewed)
                .put("fields", fieldChecks)
                .put("items", rowChecks)
                .put("warnings", JSONArray(verification.warnings)))
    }

    private fun ValueCheck.json() = JSONObject()
        .put("status", status)
        .put("message", message)
        .also { output -> region?.let { output.put("region", JSONObject().put("page", it.page).put("left", it.left).put("top", it.top).put("right", it.right).put("bottom", it.bottom)) } }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives the 64
     * characters that payload requires.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun requireReceipt(reply: JSONObject, documentId: String, payloadSha256: String) {
        // Status, id and hash must all match exactly. A missing key reads as an empty default and
        // fails.
        require(reply.optString("status") == "stored" && reply.optString("document_id") == documentId && reply.optString("payload_sha256") == payloadSha256) { "Windows did not confirm storage of these invoice details. The scan stays pending on this phone." }
    }
}
