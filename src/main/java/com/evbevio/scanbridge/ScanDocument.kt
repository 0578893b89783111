/*
 * Holds one scanned document's identifiers, page count, creation text and sent flag; equality
 * compares all seven fields.
 */
package com.evbevio.scanbridge

data class ScanDocument(
    val id: String,
    val type: String,
    val client: String,
    val batch: String,
    val pages: Int,
    val created: String,
    val sent: Boolean
)
