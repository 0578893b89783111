// Stand-in for ML Kit's document scanner options: keeps what the app sets.
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor(val resultFormats: Set<Int>, val pageLimit: Int) {
    class Builder {
        private var formats = setOf(RESULT_FORMAT_JPEG, RESULT_FORMAT_PDF)
        private var pageLimit = Int.MAX_VALUE
        /**
         * The scanner mode is ignored here, and so is gallery import below; the real builder keeps
         * both.
         */
        fun setScannerMode(mode: Int) = this
        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = setOf(format) + more.toSet() }
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun build() = GmsDocumentScannerOptions(formats, pageLimit)
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
    }
}
