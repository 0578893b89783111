package com.evbevio.scanbridge

import android.graphics.Bitmap

/**
 * A rendered preview page. The empty default stands for a page still loading.
 */
data class PreviewPage(
    val bitmap: Bitmap? = null,
    val pageCount: Int = 0,
    val error: String? = null,
)
