/*
 * Holds the check results for each invoice field and each item-row cell, plus the source hash and
 * warnings. Each check counts as either matched or needing attention, so the two counts always add
 * up to the total.
 */
package com.evbevio.scanbridge

data class InvoiceVerification(
    val fields: Map<String, ValueCheck>,
    val items: List<Map<String, ValueCheck>>,
    val sourceSha256: String,
    val warnings: List<String>,
    val reviewed: Boolean,
) {
    val matchedCount: Int get() = fields.values.count { it.status == "matched" } + items.sumOf { row -> row.values.count { it.status == "matched" } }
    val attentionCount: Int get() = fields.values.count { it.status != "matched" } + items.sumOf { row -> row.values.count { it.status != "matched" } }
}
