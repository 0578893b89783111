/*
 * Immutable item of cells keyed by name, with page and evidence; needsReview defaults to true.
 */
package com.evbevio.scanbridge

data class InvoiceItem(
    val page: Int,
    val cells: Map<String, String>,
    val evidence: String,
    val needsReview: Boolean = true,
    val corrected: Boolean = false,
)
