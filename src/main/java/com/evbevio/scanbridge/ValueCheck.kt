/*
 * Carries a status and message, optionally tied to a ScanRegion (null by default), and compares by
 * value as a data class.
 */
package com.evbevio.scanbridge

data class ValueCheck(val status: String, val message: String, val region: ScanRegion? = null)
