package com.evbevio.scanbridge

/**
 * One recognized word with its box in page pixels; confidence is null when OCR gave none.
 */
data class OcrWord(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val confidence: Float? = null,
)
