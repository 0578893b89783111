/*
 * Immutable field value; by default page is null, needsReview true and corrected false.
 */
package com.evbevio.scanbridge

data class InvoiceField(
    val value: String,
    val page: Int? = null,
    val evidence: String = "",
    val needsReview: Boolean = true,
    val corrected: Boolean = false,
)
