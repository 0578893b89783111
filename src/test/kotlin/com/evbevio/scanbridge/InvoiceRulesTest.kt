/*
 * Unit tests for invoice field and item extraction, arithmetic checks, evidence matching,
 * automatic-sending rules and the JSON round trip, all run on OCR pages built in memory from rows
 * of text. The page helper lays words out on a fixed grid, so expected positions and regions can
 * be worked out by hand. The shared invoice closes its arithmetic, and each test changes one thing
 * to trip one rule.
 */
package com.evbevio.scanbridge

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** InvoiceExtractor, InvoiceVerifier and InvoiceJson on made OCR pages. */
class InvoiceRulesTest {
    /** Rows 40 apart, 20 high; each cell starts at its x and its words are 10 per letter wide. */
    private fun page(vararg rows: List<Pair<Int, String>>, confidence: Float = 0.95f): OcrPage {
        // Row 0 sits at top 100, row 1 at 140 and so on. Each word spans its letters times 10,
        // followed by a gap of 10, so "TAX INVOICE" at x 0 gives TAX from 0 to 30 and INVOICE from
        // 40 to 110.
        val words = rows.flatMapIndexed { index, cells ->
            val top = 100f + index * 40f
            cells.flatMap { (x, text) ->
                var left = x.toFloat()
                text.split(" ").filter { it.isNotEmpty() }.map { word ->
                    OcrWord(word, left, top, left + word.length * 10f, top + 20f, confidence).also { left += word.length * 10f + 10f }
                }
            }
        }
        // The page text joins each row's cells with spaces and the rows with newlines, so text
        // lines match rows one to one.
        return OcrPage(1, 1000, 2000, rows.joinToString("\n") { row -> row.joinToString(" ") { it.second } }, words)
    }

    private fun line(text: String) = listOf(0 to text)
    /**
     * zip stops at the shorter list, so a single cell gives a row with only the description
     * column, as in a wrapped description line.
     */
    private fun table(vararg cells: String) = listOf(0, 300, 400, 500, 600, 700).zip(cells)

    /**
     * The arithmetic closes. The items give 10 × 25 = 250 and 2 × 100 = 200, for a taxable value
     * of 450, and 450 + 40.50 + 40.50 = 531.00. Each amount is its taxable value plus 18%: 250 →
     * 295 and 200 → 236.
     */
    private val invoiceRows = listOf(
        line("TAX INVOICE"),
        line("Invoice No: INV-7 Invoice Date: 01-02-2025"),
        line("Supplier: Acme Traders"),
        line("Supplier GSTIN: 27ABCDE1234F1Z5"),
        line("Bill To"),
        line("Beta Stores"),
        line("GSTIN 29PQRST5678K1Z3"),
        table("Description", "HSN", "Qty", "Rate", "Taxable", "Amount"),
        table("Steel Bolts", "7318", "10", "25.00", "250.00", "295.00"),
        table("Copper Wire", "7408", "2", "100.00", "200.00", "236.00"),
        line("Taxable Value: 450.00"),
        line("CGST 9%: 40.50"),
        line("SGST 9% 40.50"),
        line("Grand Total: 531.00"),
    )
    private val invoice = page(*invoiceRows.toTypedArray())

    @Test
    fun extractsFieldsAndItems() {
        // The first item's description wraps onto a second line.
        val analysis = InvoiceExtractor.extract(listOf(page(*(invoiceRows.take(9) + listOf(table("zinc plated")) + invoiceRows.drop(9)).toTypedArray())))
        val values = analysis.fields.mapValues { it.value.value }
        assertEquals("invoice", analysis.kind)
        assertEquals("INV-7", values["invoice_number"])
        assertEquals("01-02-2025", values["invoice_date"])
        // "Bill To" has its value on the next line.
        assertEquals("Beta Stores", values["buyer_name"])
        // The GSTIN without a party label goes to the party word above it, flagged for review.
        assertEquals("29PQRST5678K1Z3", values["buyer_gstin"])
        assertTrue(analysis.fields.getValue("buyer_gstin").needsReview)
        // "9%" is a rate; the amount after it is taken.
        assertEquals("40.50", values["cgst"])
        assertEquals("40.50", values["sgst"])
        assertEquals("531.00", values["grand_total"])
        assertEquals(listOf("Steel Bolts zinc plated", "Copper Wire"), analysis.items.map { it.cells["description"] })
        assertEquals(mapOf("description" to "Copper Wire", "hsn" to "7408", "quantity" to "2", "rate" to "100.00", "taxable" to "200.00", "amount" to "236.00"), analysis.items[1].cells)
        // No arithmetic or missing-field warning is expected on this invoice.
        assertFalse(analysis.warnings.any { it.startsWith("Check: ") || it.startsWith("Missing ") })
    }

    @Test
    fun flagsConflictsRatesWithoutAmountsAndBrokenArithmetic() {
        // This page has two invoice numbers, an IGST rate with no amount, and 100 + 9 = 109
        // against a total of 150.
        val analysis = InvoiceExtractor.extract(listOf(page(
            line("Invoice No: INV-7"),
            line("Invoice No: INV-8"),
            line("Supplier: Acme"),
            line("Date: 01-02-2025"),
            line("IGST 18%"),
            line("Taxable Value: 100.00"),
            line("CGST: 9.00"),
            line("Grand Total: 150.00"),
        )))
        assertEquals("INV-7", analysis.fields.getValue("invoice_number").value)
        assertTrue(analysis.fields.getValue("invoice_number").needsReview)
        assertTrue("Conflicting Invoice number values on page 1; check the scan." in analysis.warnings)
        assertNull(analysis.fields["igst"])
        assertEquals("01-02-2025", analysis.fields.getValue("invoice_date").value)
        assertTrue(analysis.warnings.any { it.startsWith("Check: taxable value + printed taxes") })
        // 3 × 10 = 30, against a taxable value of 40.
        val item = InvoiceItem(1, mapOf("quantity" to "3", "rate" to "10", "taxable" to "40"), "")
        // With no grand total, the total is reported missing and the check that the taxes add up
        // is not expected at all.
        val checked = InvoiceExtractor.validate(analysis.copy(items = listOf(item), fields = analysis.fields - "grand_total"))
        assertTrue("Missing Invoice total." in checked.warnings)
        assertTrue("Check: item 1 quantity × rate differs from taxable value." in checked.warnings)
        assertFalse(checked.warnings.any { it.startsWith("Check: taxable value") })
    }

    @Test
    fun containsValueComparesAmountsAndWholeTokens() {
        // Grouping commas and decimals are expected to be ignored when comparing amounts.
        assertTrue(InvoiceVerifier.containsValue("Total Rs.1,200.00", "1200", "grand_total"))
        assertFalse(InvoiceVerifier.containsValue("CGST 18% 90.00", "18", "cgst"))
        assertTrue(InvoiceVerifier.containsValue("Invoice No: inv-7", "INV-7", "invoice_number"))
        // Matching is by whole token, so 12 inside A120 does not count.
        assertFalse(InvoiceVerifier.containsValue("Code A120", "12", "invoice_number"))
        // A blank value is never expected to match.
        assertFalse(InvoiceVerifier.containsValue("anything", " ", "invoice_number"))
    }

    @Test
    fun regionIsTheUniqueEvidenceLine() {
        val sample = page(line("Invoice No: INV-7"), line("Total: 5"), line("Total: 5"))
        // The expected region is the line's box over the 1000 by 2000 page: left 0, top 100/2000 =
        // 0.05, right 170/1000 = 0.17, bottom 120/2000 = 0.06.
        assertEquals(ScanRegion(1, 0f, 0.05f, 0.17f, 0.06f), InvoiceVerifier.region(sample, "Invoice No: INV-7"))
        // A line printed twice gives no region, and neither does a line that is absent.
        assertNull(InvoiceVerifier.region(sample, "Total: 5"))
        assertNull(InvoiceVerifier.region(sample, "Not there"))
    }

    @Test
    fun verifyAndAutomaticSending() {
        val analysis = InvoiceExtractor.extract(listOf(invoice))
        val verification = InvoiceVerifier.verify(analysis, listOf(invoice), listOf(invoice), "0".repeat(64))
        assertEquals("matched", verification.fields.getValue("grand_total").status)
        assertEquals("matched", verification.items[0].getValue("amount").status)
        // The second read disagrees where it saw another total.
        val other = page(*invoice.text.lines().map { line(it.replace("531.00", "581.00")) }.toTypedArray())
        // The second read sees 581.00 where the first saw 531.00.
        assertEquals("mismatch", InvoiceVerifier.verify(analysis, listOf(invoice), listOf(other), "").fields.getValue("grand_total").status)
        val edited = analysis.copy(fields = analysis.fields + ("invoice_number" to InvoiceField("INV-9", 1, "Invoice No: INV-7 Invoice Date: 01-02-2025", false, true)) - "invoice_date")
        val editedChecks = InvoiceVerifier.verify(edited, listOf(invoice), listOf(invoice), "").fields
        assertEquals("manual", editedChecks.getValue("invoice_number").status)
        assertEquals("missing", editedChecks.getValue("invoice_date").status)
        // A cgst of 41.00, which the page does not show, is expected as unconfirmed rather than as
        // a mismatch.
        assertEquals("unconfirmed", InvoiceVerifier.verify(analysis.copy(fields = analysis.fields + ("cgst" to InvoiceField("41.00", 1, "CGST 9%: 40.50", false))), listOf(invoice), listOf(invoice), "").fields.getValue("cgst").status)
        // The buyer's GSTIN was placed by position and its name read from the line below its
        // label, so neither is confirmed; without them the invoice can go automatically, until
        // its arithmetic or a value is off.
        assertFalse(InvoiceVerifier.canSendAutomatically(analysis, verification))
        // This drops the two position-based buyer fields and clears every item's review flag.
        val confirmed = analysis.copy(fields = analysis.fields - "buyer_name" - "buyer_gstin", items = analysis.items.map { it.copy(needsReview = false) })
        assertTrue(InvoiceVerifier.canSendAutomatically(confirmed, verification))
        assertFalse(InvoiceVerifier.canSendAutomatically(confirmed.copy(kind = "bank_statement"), verification))
        // 532.00 breaks the 531.00 sum.
        assertFalse(InvoiceVerifier.canSendAutomatically(confirmed.copy(fields = confirmed.fields + ("grand_total" to confirmed.fields.getValue("grand_total").copy(value = "532.00"))), verification))
        // With only the first item, the items no longer add up to the taxable value of 450.
        assertFalse(InvoiceVerifier.canSendAutomatically(confirmed.copy(items = confirmed.items.take(1)), verification))
        assertFalse(InvoiceVerifier.canSendAutomatically(confirmed, verification.copy(fields = verification.fields + ("cgst" to ValueCheck("mismatch", "")))))
        // A reviewed analysis passes requireReady even though its buyer fields are unconfirmed;
        // the unreviewed one throws.
        InvoiceVerifier.requireReady(analysis.copy(reviewed = true), verification)
        assertThrows(IllegalArgumentException::class.java) { InvoiceVerifier.requireReady(analysis, verification) }
    }

    @Test
    fun jsonRoundTripAndSchemaCheck() {
        // An empty due date with no page checks that blank fields survive the round trip.
        val analysis = InvoiceExtractor.extract(listOf(invoice)).let { it.copy(reviewed = true, fields = it.fields + ("due_date" to InvoiceField("", null))) }
        assertEquals(analysis, InvoiceJson.decode(JSONObject(InvoiceJson.encode(analysis).toString())))
        // Any schema_version other than the one encode writes is rejected.
        assertThrows(IllegalArgumentException::class.java) { InvoiceJson.decode(InvoiceJson.encode(analysis).put("schema_version", 2)) }
    }
}
