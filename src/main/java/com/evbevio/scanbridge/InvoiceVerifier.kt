/*
 * Checks values extracted from an invoice against the OCR text of its scanned pages and decides
 * whether the invoice may go out without human approval. verify runs each field and each non-blank
 * item cell through verifyCheck. verifyCheck requires the value to appear in its evidence text,
 * finds those evidence lines on the primary OCR page as a normalized box, then rereads that box
 * from a second OCR pass. canSendAutomatically later tests the status strings this produces, adds
 * tax, total and row arithmetic checks, and rejects blocking validation warnings; requireReady and
 * requireReviewed throw when their gates fail.
 */
package com.evbevio.scanbridge

import kotlin.math.min

object InvoiceVerifier {
    /**
     * Keys whose values are compared as numbers instead of as text.
     */
    private val amounts = setOf(
        "subtotal", "taxable_value", "discount", "cgst", "sgst", "igst", "cess",
        "tax_total", "shipping", "round_off", "grand_total", "amount_paid",
        "balance_due", "quantity", "rate", "taxable", "amount"
    )

    /**
     * Matches plain digits or comma groups of two or three digits, so both 1,23,456 and 123,456
     * work, with up to four decimals. The lookarounds stop a match inside a longer alphanumeric or
     * numeric run: "INV123" yields no token, and "1,23,456.50" yields one.
     */
    private val numericToken = Regex("""(?<![A-Za-z0-9.,])[-+]?(?:\d{1,3}(?:,\d{2,3})+|\d+)(?:\.\d{1,4})?(?![A-Za-z0-9.,])""")

    /**
     * Uppercases and collapses whitespace so text comparisons ignore case and spacing.
     */
    private fun normalized(text: String) =
        text.uppercase().replace(Regex("""\s+"""), " ").trim()

    fun containsValue(text: String, value: String, key: String): Boolean {
        if (value.isBlank()) return false
        // Numeric comparison applies only when the key is an amount and InvoiceExtractor.decimal
        // returns a value; otherwise the text path below is used.
        val expected = if (key in amounts) InvoiceExtractor.decimal(value) else null
        if (expected != null) {
            // Currency markers become spaces so the digits after them can match the token regex:
            // "Rs1,200" becomes " 1,200", where the letter "s" would otherwise block the
            // lookbehind.
            val clean = text.replace(Regex("""(?i)INR|Rs\.?|₹"""), " ")
            return numericToken.findAll(clean).any { match ->
                val suffix = clean.drop(match.range.last + 1).trimStart()
                // A number followed by "%" is skipped, so a rate such as "18%" cannot confirm an
                // amount of 18. compareTo ignores scale, so 1200 equals 1200.00.
                !suffix.startsWith("%") && InvoiceExtractor.decimal(match.value)?.compareTo(expected) == 0
            }
        }
        val haystack = normalized(text)
        val needle = normalized(value)
        // The value must stand as a whole token: "INV12" is not found in "INV123".
        return Regex("""(?<![A-Z0-9])${Regex.escape(needle)}(?![A-Z0-9])""").containsMatchIn(haystack)
    }

    fun region(page: OcrPage, evidence: String): ScanRegion? {
        if (evidence.isBlank() || page.words.isEmpty()) return null
        val lines = mutableListOf<MutableList<OcrWord>>()
        // Words are taken top to bottom. A word joins the current line when its vertical center
        // lies within 0.55 × the smaller of its own height and the line's average height. Example:
        // height 20, line average 24, limit 11; centers 108 and 100 differ by 8, so the word
        // joins.
        page.words.sortedBy { (it.top + it.bottom) / 2f }.forEach { word ->
            val center = (word.top + word.bottom) / 2f
            val last = lines.lastOrNull()
            val belongs = last != null && kotlin.math.abs(center - last.map { (it.top + it.bottom) / 2f }.average()) <
                min(word.bottom - word.top, last.map { it.bottom - it.top }.average().toFloat()) * .55f
            if (belongs) last.add(word) else lines.add(mutableListOf(word))
        }
        val expectedLines = evidence.lines().map(::normalized).filter { it.isNotBlank() }
        // Each grouped line, read left to right, must equal a whole normalized evidence line; a
        // partial line does not count.
        val matches = lines.filter { line ->
            normalized(line.sortedBy { it.left }.joinToString(" ") { it.text }) in expectedLines
        }
        // Each evidence line must be found exactly once on the page; a line found twice, or not at
        // all, returns no region.
        if (matches.map { line -> normalized(line.sortedBy { it.left }.joinToString(" ") { it.text }) }.sorted() != expectedLines.sorted()) return null
        // The box spans every matched word and is divided by the page size, clamped to 0..1.
        val selected = matches.flatten()
        return ScanRegion(
            page.number,
            (selected.minOf { it.left } / page.width).coerceIn(0f, 1f),
            (selected.minOf { it.top } / page.height).coerceIn(0f, 1f),
            (selected.maxOf { it.right } / page.width).coerceIn(0f, 1f),
            (selected.maxOf { it.bottom } / page.height).coerceIn(0f, 1f)
        )
    }

    /**
     * Collects second-read words whose centers fall inside the region widened by 0.006 of the page
     * on each side. They are ordered by 12-unit bands of their top edge, then left to right: tops
     * 100 and 107 share band 8.
     */
    private fun secondText(page: OcrPage, region: ScanRegion): String {
        val slop = .006f
        return page.words.filter { word ->
            val cx = (word.left + word.right) / 2f / page.width
            val cy = (word.top + word.bottom) / 2f / page.height
            cx in (region.left - slop)..(region.right + slop) &&
                cy in (region.top - slop)..(region.bottom + slop)
        }.sortedWith(compareBy<OcrWord> { (it.top / 12f).toInt() }.thenBy { it.left })
            .joinToString(" ") { it.text }
    }

    /**
     * The order of checks decides the status: a blank value gives missing; a manual value gives
     * manual; otherwise the value must appear in its evidence, have a unique region, and be
     * confirmed by the second read.
     */
    private fun verifyCheck(
        primary: List<OcrPage>,
        second: List<OcrPage>,
        key: String,
        value: String,
        page: Int?,
        evidence: String,
        manual: Boolean
    ): ValueCheck {
        if (value.isBlank()) return ValueCheck("missing", "No readable value was extracted.")
        val firstPage = primary.firstOrNull { it.number == page }
        // The region is computed before the manual return so corrected values still get a
        // highlight.
        val reg = firstPage?.let { region(it, evidence) }
        if (manual) return ValueCheck(
            "manual",
            "Manually corrected; compare with the highlighted scan before approving.",
            reg
        )
        if (!containsValue(evidence, value, key)) return ValueCheck(
            "unconfirmed",
            "Value was inferred or is not present in its source text.",
            reg
        )
        if (reg == null) return ValueCheck(
            "unconfirmed",
            "A unique source region could not be located."
        )
        // A page absent from the second read leaves the value unconfirmed, though its region is
        // kept.
        val repeated = second.firstOrNull { it.number == page }?.let { secondText(it, reg) }
            ?: return ValueCheck("unconfirmed", "Second OCR read is unavailable for this page.", reg)
        return if (containsValue(repeated, value, key)) {
            ValueCheck("matched", "Both OCR reads agree in this scan region.", reg)
        } else {
            ValueCheck("mismatch", "The second OCR read did not confirm this value. Check the scan.", reg)
        }
    }

    fun verify(
        analysis: InvoiceAnalysis,
        primary: List<OcrPage>,
        second: List<OcrPage>,
        sourceSha256: String
    ): InvoiceVerification {
        // The linked map keeps the analysis field order.
        val fields = linkedMapOf<String, ValueCheck>()
        analysis.fields.forEach { (key, field) ->
            fields[key] = verifyCheck(primary, second, key, field.value, field.page, field.evidence, field.corrected)
        }
        // Required keys that are blank or absent are forced to missing, so they appear even when
        // the analysis lacks the key.
        listOf("invoice_number", "invoice_date", "supplier_name", "grand_total").forEach { required ->
            if (analysis.fields[required]?.value.isNullOrBlank()) fields[required] = ValueCheck("missing", "Required detail is missing.")
        }
        val items = analysis.items.map { item ->
            item.cells.filterValues { it.isNotBlank() }.mapValues { (key, value) ->
                verifyCheck(primary, second, key, value, item.page, item.evidence, item.evidence == "Manually added")
            }
        }
        val math = InvoiceExtractor.validate(analysis)
        return InvoiceVerification(fields, items, sourceSha256, math.warnings, analysis.reviewed)
    }

    /** Automatic sending is allowed only when every required value is confirmed by both OCR
     *  reads and located on the scan, the row/tax arithmetic closes, and no blocking warning
     *  exists. Otherwise a human reviews the scan. */
    fun canSendAutomatically(analysis: InvoiceAnalysis, verification: InvoiceVerification): Boolean {
        // Only non-empty documents of kind "invoice" can qualify.
        if (analysis.kind != "invoice" || analysis.items.isEmpty()) return false
        val required = setOf(
            "invoice_number", "invoice_date", "supplier_name", "supplier_gstin",
            "taxable_value", "grand_total"
        )
        if (required.any {
                analysis.fields[it]?.value.isNullOrBlank() ||
                    verification.fields[it]?.status != "matched" ||
                    verification.fields[it]?.region == null
            }) return false
        // The loop below skips currency, so a corrected currency is rejected here.
        if (analysis.fields["currency"]?.corrected == true) return false
        // Some tax must be stated: a tax total, IGST, or both CGST and SGST.
        val hasTax = !analysis.fields["tax_total"]?.value.isNullOrBlank() ||
            !analysis.fields["igst"]?.value.isNullOrBlank() ||
            (!analysis.fields["cgst"]?.value.isNullOrBlank() &&
                !analysis.fields["sgst"]?.value.isNullOrBlank())
        if (!hasTax) return false
        analysis.fields.forEach { (key, field) ->
            if (key == "currency") return@forEach
            if (field.value.isNullOrBlank()) return@forEach
            val check = verification.fields[key]
            if (field.corrected || field.needsReview || check == null || check.status != "matched" || check.region == null) return false
        }
        // Item checks are paired with rows by index, so the counts must agree.
        if (analysis.items.size != verification.items.size) return false
        analysis.items.forEachIndexed { index, item ->
            if (item.corrected) return false
            val cells = item.cells
            if (listOf("description", "hsn", "quantity", "rate", "taxable", "amount").any { cells[it].isNullOrBlank() }) return false
            val itemChecks = verification.items[index]
            cells.forEach { (key, value) ->
                if (value.isBlank()) return@forEach
                val check = itemChecks[key]
                if (check?.status != "matched" || check?.region == null) return false
            }
        }
        // Returns null when the field is absent or does not parse.
        fun amount(key: String) = analysis.fields[key]?.value?.let(InvoiceExtractor::decimal)
        val zero = java.math.BigDecimal.ZERO
        val tax = listOf("cgst", "sgst", "igst", "cess").mapNotNull(::amount)
            .fold(zero, java.math.BigDecimal::add)
        val explicitTax = amount("tax_total")
        val effectiveTax = explicitTax ?: tax
        val reconcileTolerance = java.math.BigDecimal("0.01")
        // A stated tax total must agree with the summed components within 0.01: CGST 90 and SGST
        // 90 accept 180.00 but reject 181.
        if (explicitTax != null && tax != zero && (effectiveTax - tax).abs() > reconcileTolerance) return false
        val taxable = amount("taxable_value") ?: return false
        val total = amount("grand_total") ?: return false
        // Example: taxable 1000, tax 180, shipping 50 and round_off -0.40 give 1229.60, which
        // grand_total must match within 0.01.
        val expectedTotal = taxable + effectiveTax + (amount("shipping") ?: zero) + (amount("round_off") ?: zero)
        if ((expectedTotal - total).abs() > java.math.BigDecimal("0.01")) return false
        var rowTaxable = zero
        analysis.items.forEach { item ->
            val quantity = item.cells["quantity"]?.let(InvoiceExtractor::decimal) ?: return false
            val rate = item.cells["rate"]?.let(InvoiceExtractor::decimal) ?: return false
            val taxableAmount = item.cells["taxable"]?.let(InvoiceExtractor::decimal) ?: return false
            // Rows with a discount are rejected because the quantity × rate check below does not
            // account for it.
            if (!item.cells["discount"].isNullOrBlank()) return false
            // Example: 3 × 333.33 = 999.99 against 1000.00 differs by exactly 0.01 and passes,
            // since only a larger gap fails.
            if ((quantity * rate - taxableAmount).abs() > reconcileTolerance) return false
            rowTaxable += taxableAmount
        }
        if ((rowTaxable - taxable).abs() > reconcileTolerance) return false
        // Warnings starting with these prefixes block sending; any other warning is allowed.
        val blocking = listOf(
            "Missing ", "Check: ", "Conflicting ", "Multiple GSTINs",
            "An item row", "No reliable item table"
        )
        return InvoiceExtractor.validate(analysis).warnings.none { warning ->
            blocking.any { warning.startsWith(it) }
        }
    }

    /** Passes when the analysis was reviewed or can be sent automatically. */
    fun requireReady(analysis: InvoiceAnalysis, verification: InvoiceVerification) {
        if (!analysis.reviewed && !canSendAutomatically(analysis, verification)) {
            throw IllegalArgumentException("Some invoice values need checking. Open View scan → Invoice, compare with the scan, then approve for Windows.")
        }
    }

    /**
     * Unlike requireReady, there is no automatic path: only the reviewed flag counts.
     */
    fun requireReviewed(analysis: InvoiceAnalysis) {
        if (!analysis.reviewed) {
            throw IllegalArgumentException("Open View scan → Invoice, compare the values with the scan, then tap Approve for Windows.")
        }
    }
}
