/*
 * Turns OCR pages of an Indian GST invoice into labelled header fields, line items, free-form
 * details and warnings. extract groups OCR words into rows and finds label aliases in each row
 * through hits. It takes each value from the same row or the row just below, then normalises
 * amounts, identifiers and GSTINs. Fallback passes then fill the supplier name, unlabelled GSTINs
 * and the currency. extractItems reads the item table from printed column headers, and validate
 * adds missing-field, format and arithmetic checks. validate first removes its own earlier
 * warnings, so it can run again on an edited analysis.
 */
package com.evbevio.scanbridge

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.min

object InvoiceExtractor {
    /**
     * Display labels keyed by the same field keys as aliases and moneyFields; warnings look them
     * up by key, and insertion order is kept.
     */
    val fieldLabels = linkedMapOf(
        "invoice_number" to "Invoice number", "invoice_date" to "Invoice date", "due_date" to "Due date",
        "supplier_name" to "Supplier name", "supplier_address" to "Supplier address",
        "supplier_gstin" to "Supplier GSTIN", "supplier_pan" to "Supplier PAN",
        "buyer_name" to "Buyer name", "buyer_address" to "Buyer address", "buyer_gstin" to "Buyer GSTIN",
        "place_of_supply" to "Place of supply", "purchase_order" to "Purchase order",
        "delivery_note" to "Delivery / challan number", "eway_bill" to "E-way bill",
        "irn" to "IRN", "ack_number" to "Acknowledgement number", "ack_date" to "Acknowledgement date",
        "currency" to "Currency", "subtotal" to "Subtotal", "taxable_value" to "Taxable value",
        "discount" to "Discount", "cgst" to "CGST amount", "sgst" to "SGST / UTGST amount",
        "igst" to "IGST amount", "cess" to "Cess amount", "tax_total" to "Total tax",
        "shipping" to "Shipping / freight", "round_off" to "Round off", "grand_total" to "Invoice total",
        "amount_paid" to "Amount paid", "balance_due" to "Balance due", "amount_in_words" to "Amount in words",
        "payment_terms" to "Payment terms", "bank_name" to "Bank name", "account_number" to "Account number",
        "ifsc" to "IFSC", "upi" to "UPI ID", "phone" to "Phone", "email" to "Email",
    )

    /**
     * Display labels for item cells; the keys match the ones columns() assigns to header words.
     */
    val itemLabels = linkedMapOf(
        "serial" to "Line", "description" to "Description", "hsn" to "HSN / SAC", "quantity" to "Quantity",
        "unit" to "Unit", "rate" to "Unit rate", "discount" to "Discount", "taxable" to "Taxable value",
        "gst_rate" to "GST %", "cgst" to "CGST", "sgst" to "SGST", "igst" to "IGST", "cess" to "Cess",
        "amount" to "Amount",
    )

    /**
     * Regex fragments that recognise each field's printed label. The ^ in supplier_name and
     * buyer_name makes them match only at the start of a row. When two matches start at the same
     * place and have the same length, hits() keeps the one listed first here, because Kotlin's
     * sort is stable.
     */
    private val aliases = linkedMapOf(
        "invoice_number" to """(?:tax\s+)?invoice\s*(?:no\.?|number|#)|bill\s*(?:no\.?|number)""",
        "invoice_date" to """(?:invoice|bill)\s*date|dated""",
        "due_date" to """due\s*date""",
        "supplier_name" to """^(?:supplier(?:\s*name)?|seller(?:\s*name)?|sold\s*by)""",
        "supplier_address" to """(?:supplier|seller)\s*address""",
        "supplier_gstin" to """(?:supplier|seller)\s*gst(?:in|\s*no\.?)""",
        "supplier_pan" to """(?:supplier\s*)?pan(?:\s*no\.?)?""",
        "buyer_name" to """^(?:bill(?:ed)?\s*to|buyer(?:\s*name)?|customer(?:\s*name)?|recipient)""",
        "buyer_address" to """(?:buyer|billing|customer)\s*address""",
        "buyer_gstin" to """(?:buyer|customer|recipient)\s*gst(?:in|\s*no\.?)""",
        "place_of_supply" to """place\s*of\s*supply""",
        "purchase_order" to """(?:purchase\s*order|p\.?o\.?)\s*(?:no\.?|number|#)""",
        "delivery_note" to """(?:delivery\s*note|challan)\s*(?:no\.?|number|#)?""",
        "eway_bill" to """e[ -]?way\s*bill\s*(?:no\.?|number|#)?""",
        "irn" to """irn""",
        "ack_number" to """ack(?:nowledgement)?\.?\s*(?:no\.?|number)""",
        "ack_date" to """ack(?:nowledgement)?\.?\s*date""",
        "currency" to """currency""",
        "subtotal" to """sub[ -]?total""",
        "taxable_value" to """(?:total\s*)?taxable\s*(?:value|amount)""",
        "discount" to """(?:total\s*)?discount""",
        "cgst" to """(?:total\s*)?c\.?g\.?s\.?t\.?(?:\s*amount)?""",
        "sgst" to """(?:total\s*)?(?:s\.?g\.?s\.?t\.?|utgst)(?:\s*amount)?""",
        "igst" to """(?:total\s*)?i\.?g\.?s\.?t\.?(?:\s*amount)?""",
        "cess" to """(?:total\s*)?cess(?:\s*amount)?""",
        "tax_total" to """total\s*(?:gst|tax)(?:\s*amount)?""",
        "shipping" to """(?:shipping|freight|delivery)\s*(?:charges|amount)?""",
        "round_off" to """round[ -]?off|rounding""",
        "grand_total" to """grand\s*total|invoice\s*(?:total|value)|net\s*(?:total|payable|amount)|total\s*(?:amount|payable)""",
        "amount_paid" to """(?:amount\s*)?paid|advance(?:\s*paid)?""",
        "balance_due" to """balance\s*(?:due|payable)|amount\s*due""",
        "amount_in_words" to """(?:amount\s*)?in\s*words""",
        "payment_terms" to """(?:payment|terms\s*of\s*payment)\s*(?:terms)?""",
        "bank_name" to """bank\s*name""",
        "account_number" to """(?:account|a/c)\s*(?:no\.?|number)""",
        "ifsc" to """ifsc(?:\s*code)?""",
        "upi" to """upi(?:\s*id)?""",
        "phone" to """phone|mobile|contact\s*no\.?|tel\.?""",
        "email" to """e[ -]?mail""",
    )

    /**
     * The letter lookarounds stop an alias from matching inside a longer word: "pan" in "company"
     * is rejected because it follows "m".
     */
    private val patterns = aliases.mapValues { Regex("""(?i)(?<![A-Za-z])(?:${it.value})(?![A-Za-z])""") }
    /**
     * end is exclusive, so end - start is the label's length.
     */
    private data class Hit(val key: String, val start: Int, val end: Int)
    /**
     * Fields whose values are reduced to a plain decimal; they never take their value from the
     * next row.
     */
    private val moneyFields = setOf("subtotal", "taxable_value", "discount", "cgst", "sgst", "igst", "cess", "tax_total", "shipping", "round_off", "grand_total", "amount_paid", "balance_due")
    /**
     * Matches the 15-character GSTIN shape, ignoring case; callers uppercase the result.
     */
    private val gstin = Regex("""(?i)\b[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][A-Z0-9]Z[A-Z0-9]\b""")
    /**
     * Accepts plain or comma-grouped numbers (Indian or Western grouping) with up to four
     * decimals. The lookarounds reject numbers that touch letters, digits, dots or commas, so
     * "INV123" and "12.5.3" produce no match.
     */
    private val number = Regex("""(?<![A-Za-z0-9.,])[-+]?(?:\d{1,3}(?:,\d{2,3})+|\d+)(?:\.\d{1,4})?(?![A-Za-z0-9.,])""")

    /**
     * Builds the whole analysis in one pass over all pages and always returns it through validate.
     */
    fun extract(pages: List<OcrPage>): InvoiceAnalysis {
        /**
         * Rows stay in page order; their indices are used below to look at the next row and at the
         * preceding rows.
         */
        val rows = pages.flatMap(::rows)
        val fields = linkedMapOf<String, InvoiceField>()
        val warnings = mutableListOf<String>()
        val details = mutableListOf<InvoiceDetail>()
        val allText = pages.joinToString("\n") { it.text }
        /**
         * The first matching branch wins, so a credit note that also prints "invoice" is classed
         * as credit_note.
         */
        val kind = when {
            Regex("""(?i)\b(bank\s*statement|statement\s*of\s*account)\b""").containsMatchIn(allText) -> "bank_statement"
            Regex("""(?i)\bcredit\s*note\b""").containsMatchIn(allText) -> "credit_note"
            Regex("""(?i)\bdebit\s*note\b""").containsMatchIn(allText) -> "debit_note"
            Regex("""(?i)\bpro[ -]?forma\b""").containsMatchIn(allText) -> "proforma_invoice"
            Regex("""(?i)\b(?:tax\s+invoice|invoice|bill\s*of\s*supply)\b""").containsMatchIn(allText) -> "invoice"
            else -> "unknown"
        }
        for ((index, row) in rows.withIndex()) {
            val rowHits = hits(row.text)
            for ((hitIndex, hit) in rowHits.withIndex()) {
                // The value runs from the end of this label to the start of the next label in the
                // row. For "Invoice No: INV-7 Dated 05/01", invoice_number gets "INV-7" and
                // invoice_date gets "05/01".
                val inline = row.text.substring(hit.end, rowHits.getOrNull(hitIndex + 1)?.start ?: row.text.length)
                    .trim(':', '=', '#', '|', ' ')
                var value = inline
                // A label without a value on its own line may have the value on the line just below.
                if (value.isEmpty() && hit.key !in moneyFields) {
                    val next = rows.getOrNull(index + 1)
                    // Page height scales the allowed gap between this row and the next one.
                    val page = pages.first { it.number == row.page }
                    // The next row is used only if it is on the same page, has no label, and
                    // starts less than 4.5% of the page height below this row; on a 2000-unit page
                    // that gap is 90 units.
                    if (next != null && next.page == row.page && hits(next.text).isEmpty() && next.top - row.bottom < page.height * 0.045f) value = next.text
                }
                // Blank values and values over 400 characters are dropped.
                if (value.isBlank() || value.length > 400) continue
                if (hit.key in moneyFields) {
                    // A money label in a row with three or more labels is ignored.
                    if (rowHits.size > 2) continue
                    // Rows that mention item-table words are skipped for money fields.
                    if (Regex("""(?i)\b(qty|quantity|description|hsn|rate)\b""").containsMatchIn(row.text)) continue
                    value = value.replace(Regex("""(?i)INR|Rs\.?|₹"""), "").trim()
                    // Numbers directly followed by "%" are dropped, and the last remaining number
                    // is the amount. In "@ 9% 450.00" the 9 is dropped and 450.00 is kept.
                    val amounts = number.findAll(value).filterNot { value.drop(it.range.last + 1).trimStart().startsWith("%") }.toList()
                    val rawAmount = amounts.lastOrNull()?.value ?: continue
                    // A single amount when the value ends with a rate is skipped: for "450 @ 18%"
                    // the 18 is dropped, one amount remains, and the text ends in "%".
                    if (amounts.size == 1 && value.trimEnd().endsWith("%")) continue
                    // decimal() removes the grouping commas, and toPlainString avoids exponent
                    // notation, so "1,23,456.50" is stored as "123456.50".
                    value = decimal(rawAmount)?.toPlainString() ?: continue
                } else if (hit.key == "invoice_number" || hit.key in setOf("purchase_order", "delivery_note", "eway_bill", "ack_number")) {
                    // Identifier fields keep only their first whitespace-separated token.
                    value = Regex("""\s+""").split(value).firstOrNull().orEmpty()
                    // A token that is just a leftover label word such as "No" or "Date" is
                    // rejected.
                    if (value.isBlank() || value.lowercase() in setOf("no", "date", "number")) continue
                } else if (hit.key.endsWith("gstin")) {
                    // GSTIN fields keep only a GSTIN-shaped substring; if there is none, the label
                    // is ignored.
                    value = gstin.find(value)?.value?.uppercase() ?: continue
                }
                // The review flag is set when any word in the row has confidence below 0.8; a
                // missing confidence counts as 0.
                val candidate = InvoiceField(value, row.page, row.text, row.words.any { (it.confidence ?: 0f) < 0.8f })
                val current = fields[hit.key]
                when {
                    // The first value found is kept. A later value that differs adds a warning and
                    // marks the kept value for review, and a repeated identical value changes
                    // nothing.
                    current != null && current.value != value -> {
                        warnings += "Conflicting ${fieldLabels[hit.key]} values on page ${row.page}; check the scan."
                        fields[hit.key] = current.copy(needsReview = true)
                    }
                    current == null -> fields[hit.key] = candidate
                }
            }
            // A bare "Date:" row fills invoice_date only if no labelled invoice date was found
            // first.
            Regex("""(?i)^date\s*[:=]\s*(.+)$""").find(row.text)?.let {
                if ("invoice_date" !in fields) fields["invoice_date"] = InvoiceField(it.groupValues[1], row.page, row.text)
            }
            // "label: value" rows with no known label are kept as generic details; the label must
            // be 2–60 characters long with no colon.
            Regex("""^([^:]{2,60}):\s*(.+)$""").find(row.text)?.takeIf { rowHits.isEmpty() }?.let {
                details += InvoiceDetail(it.groupValues[1], it.groupValues[2], row.page)
            }
        }
        /**
         * Fallback supplier name: the first row in the top quarter of the first page that has at
         * least four letters and no label. The row must also not mention invoice words, GSTIN, web
         * or mail marks, or five digits in a row.
         */
        if ("supplier_name" !in fields && kind in setOf("invoice", "proforma_invoice")) {
            val firstPage = pages.firstOrNull()
            rows.firstOrNull { row -> firstPage != null && row.page == firstPage.number && row.top < firstPage.height * .25f && row.text.count(Char::isLetter) >= 4 && hits(row.text).isEmpty() && !Regex("""(?i)invoice|bill\s*of\s*supply|gstin|original|duplicate|tax\s*invoice|www\.|@|\d{5}""").containsMatchIn(row.text) }
                ?.let { fields["supplier_name"] = InvoiceField(it.text, it.page, it.text) }
        }
        /**
         * A second pass handles rows that hold a GSTIN-shaped value without a supplier or buyer
         * GSTIN label.
         */
        for ((index, row) in rows.withIndex()) {
            if (gstin.find(row.text) != null && !patterns.getValue("supplier_gstin").containsMatchIn(row.text) && !patterns.getValue("buyer_gstin").containsMatchIn(row.text)) {
                // The window is this row plus up to seven rows before it, possibly from earlier
                // pages.
                val recent = rows.take(index + 1).takeLast(8).joinToString("\n") { it.text }
                val buyerPosition = Regex("""(?i)bill(?:ed)?\s*to|buyer|customer|recipient""").findAll(recent).lastOrNull()?.range?.first ?: -1
                val supplierPosition = Regex("""(?i)supplier|seller|sold\s*by""").findAll(recent).lastOrNull()?.range?.first ?: -1
                // Whichever role word appears later in the window, nearer this row, decides the
                // role. If "Sold by" is at offset 0 and "Bill to" at offset 40, the value becomes
                // buyer_gstin. If neither word appears, both positions are -1 and supplier wins.
                val key = if (buyerPosition > supplierPosition) "buyer_gstin" else "supplier_gstin"
                val matches = gstin.findAll(row.text).toList()
                // A single GSTIN fills the guessed key only if it is still empty, and is always
                // flagged for review.
                if (matches.size == 1 && key !in fields) {
                    fields[key] = InvoiceField(matches.single().value.uppercase(), row.page, row.text, true)
                } else if (matches.size > 1) {
                    warnings += "Multiple GSTINs share a row on page ${row.page}; assign supplier and buyer GSTINs manually."
                }
            }
        }
        /**
         * INR is assumed when any row shows INR, ₹ or "Rs" followed by digits.
         */
        if ("currency" !in fields) rows.firstOrNull { Regex("""(?i)\bINR\b|₹|\bRs\.?\s*\d""").containsMatchIn(it.text) }?.let { fields["currency"] = InvoiceField("INR", it.page, it.text) }
        /**
         * extractItems appends its own warnings to the same list.
         */
        val items = extractItems(pages, warnings)
        if (kind != "invoice") warnings += when (kind) {
            "bank_statement" -> "This looks like a bank statement, not a purchase invoice."
            "unknown" -> "Invoice type could not be established from the recognized text."
            else -> "Detected ${kind.replace('_', ' ')}; review its document type before recording a purchase."
        }
        if (pages.all { it.text.isBlank() }) warnings += "No readable text found. Try scanning again with better lighting."
        /**
         * Added on every run, whatever the document type.
         */
        warnings += "Purchase classification follows your selected document type; the scan alone cannot establish whether you are the buyer."
        /**
         * Details and warnings are deduplicated, and each page's raw text is kept alongside the
         * parsed results.
         */
        return validate(InvoiceAnalysis(kind, fields, items, details.distinct(), warnings.distinct(), pages.map(OcrPage::text)))
    }

    /**
     * The derived properties are recomputed on each access. minOf and maxOf need a non-empty word
     * list, and rows() never creates an empty row.
     */
    private data class Row(val page: Int, val words: List<OcrWord>) {
        val text: String get() = words.joinToString(" ") { it.text }
        val top: Float get() = words.minOf { it.top }
        val bottom: Float get() = words.maxOf { it.bottom }
    }

    /**
     * Collects every alias match in the text, then keeps a non-overlapping set. For "Delivery Note
     * No", delivery_note (16 chars) and shipping ("Delivery", 8 chars) both start at 0, so only
     * delivery_note is kept.
     */
    private fun hits(text: String): List<Hit> {
        val all = patterns.flatMap { (key, pattern) -> pattern.findAll(text).map { Hit(key, it.range.first, it.range.last + 1) }.toList() }
        val accepted = mutableListOf<Hit>()
        // Earlier and, at the same start, longer matches win over overlapping ones.
        for (hit in all.sortedWith(compareBy<Hit> { it.start }.thenByDescending { it.end - it.start })) {
            // A hit is rejected if it overlaps any hit that is already accepted.
            if (accepted.none { hit.start < it.end && hit.end > it.start }) accepted += hit
        }
        // Results are returned left to right, which extract relies on to cut inline values between
        // labels.
        return accepted.sortedBy { it.start }
    }

    private fun rows(page: OcrPage): List<Row> {
        // Without word boxes, each non-blank text line becomes a one-word row with made-up
        // geometry, stacked at a fixed vertical step.
        if (page.words.isEmpty()) return page.text.lines().filter { it.isNotBlank() }.mapIndexed { i, s ->
            Row(page.number, listOf(OcrWord(s.trim(), 0f, i * 24f, page.width.toFloat(), i * 24f + 18f)))
        }
        val grouped = mutableListOf<MutableList<OcrWord>>()
        // A word joins the last row when its vertical centre lies close to that row's average centre.
        for (word in page.words.sortedBy { (it.top + it.bottom) / 2 }) {
            val center = (word.top + word.bottom) / 2
            val row = grouped.lastOrNull()
            val rowCenter = row?.map { (it.top + it.bottom) / 2 }?.average()?.toFloat() ?: Float.NaN
            // The threshold is 55% of the smaller of the word's height and the row's average
            // height. For a 20-high word and a 30-high row, it is 11, so a centre 5 units from the
            // row centre joins that row.
            val threshold = min(word.bottom - word.top, row?.map { it.bottom - it.top }?.average()?.toFloat() ?: 40f) * .55f
            if (row == null || abs(center - rowCenter) >= threshold) grouped += mutableListOf(word) else row += word
        }
        // Words in each row are ordered left to right, which builds Row.text.
        return grouped.map { Row(page.number, it.sortedBy(OcrWord::left)) }
    }

    /**
     * A header column: its item key and the horizontal centre of its header word.
     */
    private data class Column(val key: String, val x: Float)

    /**
     * Treats a row as an item-table header if it names a description column and at least two of
     * quantity, rate, amount and taxable. Otherwise it returns an empty list.
     */
    private fun columns(row: Row): List<Column> {
        /**
         * Words are reduced to lowercase letters and %, so "HSN/SAC" becomes "hsnsac"; only the
         * first word for each key is kept.
         */
        val found = row.words.mapNotNull { word ->
            val key = when (word.text.lowercase().replace(Regex("[^a-z%]"), "")) {
                "sl", "sno", "serial", "sr" -> "serial"
                "description", "particulars", "item", "product", "goods", "service" -> "description"
                "hsnsac", "hsn", "sac" -> "hsn"
                "qty", "quantity" -> "quantity"
                "uom", "unit", "per" -> "unit"
                "rate", "price" -> "rate"
                "disc", "discount" -> "discount"
                "taxable" -> "taxable"
                "gst", "gst%" -> "gst_rate"
                "cgst" -> "cgst"
                "sgst", "utgst" -> "sgst"
                "igst" -> "igst"
                "cess" -> "cess"
                "total", "amount", "value" -> "amount"
                else -> null
            } ?: return@mapNotNull null
            Column(key, (word.left + word.right) / 2)
        }.distinctBy(Column::key)
        if (found.none { it.key == "description" } || found.count { it.key in setOf("quantity", "rate", "amount", "taxable") } < 2) return emptyList()
        return found.sortedBy(Column::x)
    }

    /**
     * Walks the rows of each page. A header row sets the active columns, and a summary or footer
     * line ends the table. Each word of the other rows goes to the column whose centre is nearest.
     */
    private fun extractItems(pages: List<OcrPage>, warnings: MutableList<String>): List<InvoiceItem> {
        val result = mutableListOf<InvoiceItem>()
        var headerColumns = emptyList<Column>()
        var headerPageWidth = 0
        for (page in pages) {
            // A header from an earlier page of the same width carries over to this page.
            var activeColumns = if (headerPageWidth == page.width) headerColumns else emptyList()
            // inItems is reset on each page, so on a carried-over page a row needs a readable
            // quantity until the first item there is accepted.
            var inItems = false
            for (row in rows(page)) {
                val detected = columns(row)
                if (detected.isNotEmpty()) {
                    activeColumns = detected
                    headerColumns = detected
                    headerPageWidth = page.width
                    inItems = true
                    continue
                }
                // Totals, tax lines, terms and similar footers at the start of a row end the
                // current table.
                if (Regex("""(?i)^(?:sub[ -]?total|grand\s*total|total(?:\s|$)|taxable\s*(?:amount|value)|c\.?gst\b|s\.?gst\b|i\.?gst\b|round[ -]?off|amount\s*(?:in\s*words|chargeable)|terms|bank\s*details|declaration|authorized)""").containsMatchIn(row.text)) {
                    inItems = false
                    activeColumns = emptyList()
                    continue
                }
                if (activeColumns.isEmpty()) continue
                val cells = linkedMapOf<String, String>()
                for (word in row.words) {
                    val x = (word.left + word.right) / 2
                    val column = activeColumns.minBy { abs(it.x - x) }
                    // Several words that fall in one column are joined in left-to-right order, so
                    // "Rs" and "500" become "Rs 500", which decimal() still reads.
                    cells[column.key] = listOfNotNull(cells[column.key], word.text).joinToString(" ")
                }
                val hasText = cells["description"].orEmpty().any(Char::isLetter)
                val hasMoney = listOf("amount", "taxable").any { decimal(cells[it].orEmpty()) != null }
                val hasQuantity = decimal(cells["quantity"].orEmpty()) != null
                // An item needs letters in its description, a readable amount or taxable value,
                // and either an open table or a readable quantity.
                if (hasText && hasMoney && (inItems || hasQuantity)) {
                    result += InvoiceItem(page.number, cells, row.text)
                    inItems = true
                } else {
                    // A description-only row continues the previous item's wrapped description.
                    if (inItems && hasText && cells.keys.all { it == "description" }) {
                        val previous = result.lastOrNull()
                        if (previous != null && previous.page == page.number) {
                            result[result.lastIndex] = previous.copy(cells = previous.cells + ("description" to listOf(previous.cells["description"], cells["description"]).joinToString(" ")), evidence = previous.evidence + "\n" + row.text)
                            continue
                        }
                    }
                    // Rows inside a table that hold digits and no labels, but could not be read as
                    // items, are reported.
                    if (inItems && row.text.any(Char::isDigit) && hits(row.text).isEmpty()) {
                        warnings += "An item row on page ${page.number} could not be assigned reliably: ${row.text.take(100)}"
                    }
                }
            }
        }
        // One of these two messages is added on every call.
        if (result.isEmpty()) warnings += "No reliable item table found. The full OCR text is preserved; add or review items manually."
        else warnings += "Item columns are inferred from printed headers. Review each row, including wrapped descriptions and tax columns."
        return result
    }

    /**
     * The whole string, after removing INR, Rs or ₹, must be one number. "₹ 1,23,456.50" gives
     * 123456.50, while "1,2345" and "12%" give null.
     */
    fun decimal(raw: String): BigDecimal? =
        raw.trim().replace(Regex("""(?i)INR|Rs\.?|₹"""), "").trim()
            .takeIf { it.matches(Regex("""[-+]?(?:\d{1,3}(?:,\d{2,3})+|\d+)(?:\.\d{1,4})?""")) }?.replace(",", "")?.toBigDecimalOrNull()

    fun validate(analysis: InvoiceAnalysis): InvoiceAnalysis {
        // Earlier "Missing" and "Check" warnings are removed so that repeated runs replace them
        // instead of piling them up.
        val warnings = analysis.warnings.filterNot { it.startsWith("Missing ") || it.startsWith("Check: ") }.toMutableList()
        listOf("invoice_number", "invoice_date", "supplier_name", "grand_total").forEach {
            if (analysis.fields[it]?.value.isNullOrBlank()) warnings += "Missing ${fieldLabels[it]}."
        }
        listOf("supplier_gstin", "buyer_gstin").forEach {
            val value = analysis.fields[it]?.value.orEmpty()
            if (value.isNotBlank() && !gstin.matches(value)) warnings += "Check: ${fieldLabels[it]} format looks incorrect."
        }
        moneyFields.forEach {
            val value = analysis.fields[it]?.value.orEmpty()
            if (value.isNotBlank() && decimal(value) == null) warnings += "Check: ${fieldLabels[it]} is not a readable decimal amount."
        }
        val value: (String) -> BigDecimal? = { analysis.fields[it]?.value?.let(::decimal) }
        val base = value("taxable_value")
        val total = value("grand_total")
        // A readable tax_total is used first. Otherwise any readable CGST, SGST, IGST and cess
        // values are summed, and the result is null if none can be read.
        val tax = value("tax_total") ?: listOf(value("cgst"), value("sgst"), value("igst"), value("cess")).mapNotNull { it }.takeIf { it.isNotEmpty() }?.fold(BigDecimal.ZERO) { a, b -> a + b }
        if (base != null && total != null && tax != null) {
            // Discount is not part of this sum. For taxable 1000, taxes 180, round off 0.20 and
            // total 1180, the difference is 0.20, which is within the allowed 1.00.
            val discrepancy = base + tax + (value("shipping") ?: BigDecimal.ZERO) + (value("round_off") ?: BigDecimal.ZERO) - total
            if (discrepancy.abs() > BigDecimal("1.00")) warnings += "Check: taxable value + printed taxes/charges does not match invoice total. Review discounts and other charges."
        }
        analysis.items.forEachIndexed { index, item ->
            val quantity = item.cells["quantity"]?.let(::decimal)
            val rate = item.cells["rate"]?.let(::decimal)
            val taxable = item.cells["taxable"]?.let(::decimal)
            // This check is skipped when the item has a discount cell. For quantity 3, rate 99.50
            // and taxable 300, the difference is 1.50, so item 1 (numbered from 1) gets a warning.
            if (quantity != null && rate != null && taxable != null && item.cells["discount"].isNullOrBlank() && (quantity * rate - taxable).abs() > BigDecimal("1.00")) warnings += "Check: item ${index + 1} quantity × rate differs from taxable value."
        }
        return analysis.copy(warnings = warnings.distinct())
    }
}
