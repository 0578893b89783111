// Stand-in for android.graphics.pdf.PdfRenderer, which does not work under Robolectric (pdfium
// is not in its native runtime): a Robolectric shadow of PdfRenderer and PdfRenderer.Page that
// renders pages with Apache PDFBox into the Bitmap's real pixels. Registered in
// robolectric.properties.
package com.evbevio.scanbridge.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    /**
     * Closes only the PDFBox document. The real PdfRenderer also closes the ParcelFileDescriptor
     * it was given, which this stub leaves open.
     */
    @Implementation
    protected fun close() = document.close()

    @Implementation
    protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    private val box get() = renderer.document.getPage(index).cropBox

    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /** Draws the page scaled to fill the bitmap over what the bitmap already holds. */
    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The clip, transform and mode arguments are ignored here. The real Page.render applies
        // clip and transform and rejects a bitmap that is not ARGB_8888.
        val width = destination.width
        val height = destination.height
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            graphics.background = java.awt.Color(0, 0, 0, 0)
            PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, width / box.width, height / box.height)
        } finally {
            graphics.dispose()
        }
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        Canvas(destination).drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0f, 0f, null)
    }

    @Implementation
    protected fun close() {}

    @Implementation
    protected fun finalize() {}
}
