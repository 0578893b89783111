/*
 * Keeps each scanned document in its own folder under the app's private files, holding the
 * scanner's PDF, numbered JPEG pages and a metadata.json that list() reads back. save() creates
 * these folders, and the other methods reach the PDF through pdfFile(), which checks the ID and
 * that the PDF exists before the OCR, invoice and sharing helpers use it. packageFile() zips a
 * searchable PDF, the pages and a checksum manifest into a transfer file. markSent() flags the
 * metadata and drops that file, and deleteSent() later removes sent folders together with their
 * shared copies.
 */
package com.evbevio.scanbridge

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ScanStorage(private val context: Context) {
    /**
     * Created when the instance is built; mkdirs returns false when the folder already exists, so
     * its result is not checked here.
     */
    private val root = File(context.filesDir, "scans").apply { mkdirs() }

    /**
     * Every subfolder with readable metadata becomes one ScanDocument, ordered by descending
     * created_at text; a missing "sent" key counts as not sent.
     */
    fun list(): List<ScanDocument> =
        root.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { dir ->
            try {
                val json = JSONObject(File(dir, "metadata.json").readText())
                ScanDocument(
                    id = json.getString("document_id"),
                    type = json.getString("document_type"),
                    client = json.getString("client_reference"),
                    batch = json.getString("batch_id"),
                    pages = json.getInt("page_count"),
                    created = json.getString("created_at"),
                    sent = json.optBoolean("sent", false),
                )
            } catch (exception: Exception) {
                // Folders with missing or unreadable metadata are skipped.
                null
            }
        }.sortedByDescending { it.created }

    fun save(
        result: GmsDocumentScanningResult,
        type: String,
        client: String,
        batch: String,
    ): ScanDocument {
        // Client and batch must be 1-80 letters, digits, dots, underscores or hyphens and may not
        // be "." or "..", so neither can act as a path separator or parent reference when used in
        // file names later.
        require(type in setOf("purchase", "bank_statement"))
        require(client.matches(Regex("[A-Za-z0-9._-]{1,80}")) && client !in setOf(".", ".."))
        require(batch.matches(Regex("[A-Za-z0-9._-]{1,80}")) && batch !in setOf(".", ".."))
        // A result lacking either the JPEG pages or the PDF is rejected before any folder is
        // created.
        val jpegPages = result.pages ?: throw IllegalStateException("Scanner returned no JPEG pages")
        val pdf = result.pdf ?: throw IllegalStateException("Scanner returned no PDF")
        require(jpegPages.size in 1..40) { "Document requires 1-40 pages" }

        val documentId = UUID.randomUUID().toString()
        val folder = File(root, documentId)
        // mkdirs returns false for an existing folder, so an ID clash stops here instead of
        // writing into another document.
        require(folder.mkdirs()) { "Cannot create local document folder" }
        return try {
            copyUri(pdf.uri, File(folder, "document.pdf"))
            val pages = File(folder, "pages").apply { mkdirs() }
            // Pages are numbered from 1 with three digits, e.g. index 0 becomes page_001.jpg and
            // index 39 becomes page_040.jpg; packageFile rebuilds the same names from page_count.
            jpegPages.forEachIndexed { index, page ->
                copyUri(page.imageUri, File(pages, "page_%03d.jpg".format(index + 1)))
            }
            val metadata = JSONObject()
                .put("version", 1)
                .put("document_id", documentId)
                .put("document_type", type)
                .put("client_reference", client)
                .put("batch_id", batch)
                .put("page_count", jpegPages.size)
                .put("created_at", Instant.now().toString())
                .put("sent", false)
            // Metadata is written after every page and the PDF, so list() only sees folders whose
            // copies completed.
            File(folder, "metadata.json").writeText(metadata.toString(2))
            // created_at is read back from the JSON so the returned object carries the exact
            // stored timestamp.
            ScanDocument(documentId, type, client, batch, jpegPages.size, metadata.getString("created_at"), false)
        } catch (exception: Exception) {
            // Do not leave a half-written document behind.
            folder.deleteRecursively()
            // Cleanup only; the original failure still reaches the caller.
            throw exception
        }
    }

    private fun copyUri(uri: Uri, output: File) {
        // openInputStream may return null, and use closes the stream only when one was opened.
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalArgumentException("Cannot read scanner document")
            FileOutputStream(output).use { target -> input.copyTo(target) }
        }
    }

    fun pdfFile(doc: ScanDocument): File {
        // The round trip accepts only canonical lowercase UUID text: "../x" makes fromString
        // throw, and an uppercase ID fails the comparison, so doc.id cannot point outside root.
        require(UUID.fromString(doc.id).toString() == doc.id) { "Invalid document ID" }
        val file = File(root, "${doc.id}/document.pdf")
        require(file.isFile && file.length() > 0) { "Saved PDF is missing. Please scan the document again." }
        return file
    }

    fun analyzeInvoice(doc: ScanDocument): InvoiceAnalysis =
        InvoiceStore.analyze(context, pdfFile(doc))

    fun verifyInvoice(doc: ScanDocument): InvoiceVerification {
        val original = pdfFile(doc)
        return InvoiceVerifier.verify(
            analysis = analyzeInvoice(doc),
            primary = ScanOcr.pages(context, original),
            second = ScanRecheck.pages(original),
            sourceSha256 = sha256(original),
        )
    }

    /**
     * requireReady must pass before a payload is built; the hash passed on is of the prepared
     * searchable PDF, not the scanner's original.
     */
    fun invoiceTransferPayload(doc: ScanDocument): JSONObject {
        val analysis = analyzeInvoice(doc)
        val verification = verifyInvoice(doc)
        InvoiceVerifier.requireReady(analysis, verification)
        return InvoiceTransfer.payload(
            doc, analysis, verification, sha256(ScanOcr.prepare(context, pdfFile(doc))),
        )
    }

    fun saveInvoice(doc: ScanDocument, analysis: InvoiceAnalysis) {
        InvoiceStore.save(pdfFile(doc), analysis)
    }

    fun pageText(doc: ScanDocument, index: Int): String =
        ScanOcr.pageText(context, pdfFile(doc), index)

    fun sharePdf(doc: ScanDocument): File {
        val searchablePdf = ScanOcr.prepare(context, pdfFile(doc))
        val directory = File(context.cacheDir, "shared_scans/${doc.id}")
        check(directory.isDirectory || directory.mkdirs()) { "Cannot prepare PDF for sharing" }
        // For example, client "ACME", batch "B1" and type "bank_statement" give
        // "ACME_B1_bank_statement.pdf"; any other character becomes "_" and the stem is cut to 160
        // characters.
        val name = "${doc.client}_${doc.batch}_${doc.type}"
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(160) + ".pdf"
        val output = File(directory, name)
        // Copy again only when the shared copy is missing or out of date.
        if (!output.isFile || output.length() != searchablePdf.length() ||
            output.lastModified() < searchablePdf.lastModified()
        ) {
            searchablePdf.copyTo(output, overwrite = true)
        }
        return output
    }

    fun packageFile(doc: ScanDocument): File {
        val searchablePdf = ScanOcr.prepare(context, pdfFile(doc))
        val folder = File(root, doc.id)
        val output = File(folder, "transfer.ajsdscan")
        // Reuse the package if it is newer than the searchable PDF.
        if (output.isFile && output.lastModified() > searchablePdf.lastModified()) return output
        check(!output.exists() || output.delete()) { "Cannot refresh transfer package" }
        // Page paths are rebuilt from the stored count, e.g. pages = 3 gives page_001 to page_003.
        val pages = (1..doc.pages).map { File(folder, "pages/page_%03d.jpg".format(it)) }
        val files = listOf(searchablePdf) + pages
        require(files.all { it.isFile && it.length() > 0 }) { "Incomplete document" }

        val checksums = JSONArray()
        files.forEach { file ->
            val relative = if (file == searchablePdf) "document.pdf" else "pages/${file.name}"
            checksums.put(JSONObject().put("name", relative).put("sha256", sha256(file)))
        }
        val manifest = JSONObject()
            .put("version", 1)
            .put("document_id", doc.id)
            .put("document_type", doc.type)
            .put("client_reference", doc.client)
            .put("batch_id", doc.batch)
            .put("page_count", doc.pages)
            .put("created_at", doc.created)
            .put("files", checksums)

        // Write to a temporary file first so an interrupted write never leaves a broken package.
        val temporary = File(folder, "transfer.part")
        try {
            // Entries are written as manifest.json first, then document.pdf, then the pages in
            // order.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(temporary), DEFAULT_BUFFER_SIZE)).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(manifest.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
                files.forEach { file ->
                    val relative = if (file == searchablePdf) "document.pdf" else "pages/${file.name}"
                    zip.putNextEntry(ZipEntry(relative))
                    file.inputStream().use { input -> input.copyTo(zip, 65_536) }
                    zip.closeEntry()
                }
            }
            // After a successful rename the temporary file no longer exists, so the delete in
            // finally only removes leftovers of a failed write.
            require(temporary.renameTo(output)) { "Cannot prepare transfer file" }
        } finally {
            temporary.delete()
        }
        return output
    }

    fun markSent(doc: ScanDocument) {
        val folder = File(root, doc.id)
        val metadataFile = File(folder, "metadata.json")
        // Other metadata keys are kept; only "sent" is overwritten.
        val metadata = JSONObject(metadataFile.readText()).put("sent", true).toString(2)
        metadataFile.writeText(metadata)
        File(folder, "transfer.ajsdscan").delete()
    }

    fun deleteSent(): Int {
        // Because this goes through list(), folders with unreadable metadata are never deleted
        // here.
        val sent = list().filter { it.sent }
        sent.forEach {
            File(root, it.id).deleteRecursively()
            File(context.cacheDir, "shared_scans/${it.id}").deleteRecursively()
        }
        return sent.size
    }

    companion object {
        /**
         * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { stream ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
