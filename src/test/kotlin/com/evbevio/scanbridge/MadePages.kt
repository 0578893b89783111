/*
 * Draws rows of black sans-serif text on a white 1240 by 1754 bitmap and writes it as a JPEG.
 * invoice, bankStatement and blank build fixed pages on top of page, for the app tests to scan.
 */
package com.evbevio.scanbridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.File

/** Page images made for the tests: printed text on white, saved as the JPEGs the scanner stand-in reads. */
object MadePages {
    /** Each row is a list of (x, text) cells, drawn 44 px apart. */
    fun page(file: File, rows: List<List<Pair<Int, String>>>): File {
        val bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 26f; isAntiAlias = true; typeface = Typeface.SANS_SERIF }
        val canvas = Canvas(bitmap)
        // Each text's baseline sits at y 120 + 44 × row index, so an empty row leaves a blank
        // band.
        rows.forEachIndexed { index, row -> row.forEach { (x, text) -> canvas.drawText(text, x.toFloat(), 120f + index * 44f, paint) } }
        // The page is written as a JPEG at quality 95, and the file is returned so callers can
        // pass it straight to scan.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    private fun line(text: String) = listOf(80 to text)
    /**
     * Six column starts; table pairs them with the cells in order and drops any unused columns.
     */
    private val columns = listOf(80, 420, 560, 680, 820, 990)
    private fun table(vararg cells: String) = columns.zip(cells)

    /** A printed GST purchase invoice; grandTotal 531.00 makes its arithmetic close. */
    fun invoice(file: File, grandTotal: String = "531.00") = page(file, listOf(
        line("TAX INVOICE"),
        listOf(80 to "Invoice No: INV-2041", 640 to "Invoice Date: 12-03-2025"),
        line("Supplier: Acme Traders"),
        line("Supplier GSTIN: 27ABCDE1234F1Z5"),
        line("Buyer: Beta Stores"),
        line("Buyer GSTIN: 29PQRST5678K1Z3"),
        line(""),
        table("Description", "HSN", "Qty", "Rate", "Taxable", "Amount"),
        table("Steel Bolts", "7318", "10", "25.00", "250.00", "295.00"),
        table("Copper Wire", "7408", "2", "100.00", "200.00", "236.00"),
        line(""),
        line("Taxable Value: 450.00"),
        line("CGST 9%: 40.50"),
        line("SGST 9%: 40.50"),
        line("Grand Total: $grandTotal"),
    ))

    /**
     * This page has no invoice labels or totals. Each account line carries a date, a description
     * and a balance in three columns, at x 80, 360 and 900.
     */
    fun bankStatement(file: File) = page(file, listOf(
        line("STATEMENT OF ACCOUNT"),
        line("Account Holder: Beta Stores"),
        listOf(80 to "01-03-2025", 360 to "Opening balance", 900 to "10,000.00"),
        listOf(80 to "05-03-2025", 360 to "Payment to Acme Traders", 900 to "9,469.00"),
    ))

    /**
     * With no rows the page stays white; tests use it as a page with no text.
     */
    fun blank(file: File) = page(file, emptyList())
}
