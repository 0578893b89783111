/*
 * Holds a page number with left, top, right and bottom float bounds.
 */
package com.evbevio.scanbridge

/**
 * Data class equality compares the page and all four bounds.
 */
data class ScanRegion(val page: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)
