/*
 * Holds one OCR page's number, dimensions, full text and recognized words.
 */
package com.evbevio.scanbridge

data class OcrPage(
    val number: Int,
    val width: Int,
    val height: Int,
    val text: String,
    val words: List<OcrWord>
)
