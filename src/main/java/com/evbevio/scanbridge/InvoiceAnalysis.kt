/*
 * Immutable record grouping keyed fields, items, details, warnings and raw page text; reviewed
 * defaults to false.
 */
package com.evbevio.scanbridge

data class InvoiceAnalysis(
    val kind: String,
    val fields: Map<String, InvoiceField>,
    val items: List<InvoiceItem>,
    val details: List<InvoiceDetail>,
    val warnings: List<String>,
    val rawPages: List<String>,
    val reviewed: Boolean = false,
)
