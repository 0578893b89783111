/*
 * Keeps one analysis per scan as invoice-v1.json in the original file's folder. analyze returns
 * the stored analysis when it exists, and otherwise runs OCR, extracts and saves. Both methods
 * lock the same object, so they never overlap.
 */
package com.evbevio.scanbridge

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

object InvoiceStore {
    @Synchronized fun analyze(context: Context, original: File): InvoiceAnalysis {
        val target = File(original.parentFile, "invoice-v1.json")
        // A stored file is returned without re-validating, and a damaged file throws here instead
        // of being extracted again.
        if (target.isFile) return InvoiceJson.decode(JSONObject(target.readText()))
        val analysis = InvoiceExtractor.extract(ScanOcr.pages(context, original))
        save(original, analysis)
        return analysis
    }

    @Synchronized fun save(original: File, analysis: InvoiceAnalysis) {
        val target = File(original.parentFile, "invoice-v1.json")
        val partial = File(original.parentFile, "invoice-v1.part")
        // Write to a temporary file first, then move it over the target in one step.
        try {
            partial.writeText(InvoiceJson.encode(InvoiceExtractor.validate(analysis)).toString(2))
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally { partial.delete() }
    }
}
