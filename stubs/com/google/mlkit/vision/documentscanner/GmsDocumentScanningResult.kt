// Stand-in for ML Kit's document scanning result: the page JPEGs and the PDF as URIs, carried in
// the result Intent.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult(val pages: List<Page>?, val pdf: Pdf?) {
    class Page(val imageUri: Uri)
    class Pdf(val uri: Uri, val pageCount: Int)

    companion object {
        internal const val EXTRA_PAGES = "scanbridge.scan.pages"
        internal const val EXTRA_PDF = "scanbridge.scan.pdf"

        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val pages = intent?.getStringArrayListExtra(EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(
                pages.map { Page(Uri.parse(it)) },
                intent.getStringExtra(EXTRA_PDF)?.let { Pdf(Uri.parse(it), pages.size) },
            )
        }
    }
}
