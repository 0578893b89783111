/*
 * Immutable label and value pair tied to a page number.
 */
package com.evbevio.scanbridge

data class InvoiceDetail(val label: String, val value: String, val page: Int)
