/*
 * Immutable record pairing a labelled string value with its ValueCheck.
 */
package com.evbevio.scanbridge

data class EvidenceSelection(val label: String, val value: String, val check: ValueCheck)
