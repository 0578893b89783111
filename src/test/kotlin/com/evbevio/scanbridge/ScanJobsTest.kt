/*
 * App tests for scanning, storing, previewing, reviewing and sharing documents, driven through the
 * screen under Robolectric with page images from MadePages. Each scan goes through the scan
 * helper, which hands the page files to the scanner. Results are checked both on screen and in the
 * scan folder on disk. storedInvoice reads the saved invoice back, so it expects exactly one
 * folder, and clearScanner resets the page list after every test.
 */
package com.evbevio.scanbridge

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import org.json.JSONObject
import org.junit.After
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The tall screen lets long dialogs lay out fully, so their text can be found.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h8000dp")
class ScanJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()

    @After fun clearScanner() { System.clearProperty(GmsDocumentScanning.PAGES_SETTING) }

    /**
     * single() throws unless exactly one scan folder exists.
     */
    private fun storedInvoice() = InvoiceJson.decode(JSONObject(File(compose.scanFolders().single(), "invoice-v1.json").readText()))

    @Test
    fun scanAndStoreBankStatement() {
        compose.onNodeWithText("Bank statement").performClick()
        compose.scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        compose.waitForText("Scan saved. Tap Send to Windows")
        compose.onNodeWithText("Client_001 · Bank statement").assertExists()
        // This is matched as a substring, since more text follows batch_.
        compose.onNodeWithText("1 pages · batch_", substring = true).assertExists()
        compose.onNodeWithText("Pending transfer").assertExists()
        val folder = compose.scanFolders().single()
        // Each stored file must be non-empty; the assertion message names any file that is not.
        listOf("document.pdf", "pages/page_001.jpg", "metadata.json").forEach { assertTrue(it, File(folder, it).length() > 0) }
    }

    @Test
    fun badIdsAndCancelledScanStoreNothing() {
        // The space makes the client ID invalid, so the scan must be refused with the ID hint.
        compose.onNodeWithText("Client_001").performTextReplacement("my client")
        compose.scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        compose.waitForIdle()
        compose.onNodeWithText("Client and batch IDs: 1-80 letters", substring = true).assertExists()
        compose.onNodeWithText("my client").performTextReplacement("Client_002")
        // Scanning with no pages is the cancelled case, and it must store nothing either.
        compose.scan()
        compose.waitForIdle()
        compose.onNodeWithText("No scans yet").assertExists()
        assertEquals(emptyList<File>(), compose.scanFolders())
    }

    @Test
    fun readPurchaseInvoice() {
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        compose.waitForText("Invoice details ready")
        val folder = compose.scanFolders().single()
        // All five files must exist for an invoice scan.
        listOf("searchable-v2.pdf", "ocr-v2.json", "ocr-layout-v2.json", "invoice-v1.json", "ocr-recheck-v1.json").forEach { assertTrue(it, File(folder, it).isFile) }
        val invoice = storedInvoice()
        assertEquals("INV-2041", invoice.fields["invoice_number"]?.value)
        assertEquals("531.00", invoice.fields["grand_total"]?.value)
        // There is one amount per printed item row, in order.
        assertEquals(listOf("295.00", "236.00"), invoice.items.map { it.cells["amount"] })
        // The preview opens on Details with the fields read from the page.
        compose.waitForText("Two OCR reads:")
        compose.inDialog("INV-2041").assertExists()
        compose.inDialog("27ABCDE1234F1Z5").assertExists()
    }

    @Test
    fun previewPagesAndText() {
        compose.onNodeWithText("Bank statement").performClick()
        // Two pages, the second blank, so the preview steps through page 1 of 2 and page 2 of 2.
        compose.scan(MadePages.bankStatement(temp.newFile("statement.jpg")), MadePages.blank(temp.newFile("blank.jpg")))
        compose.waitForText("Scan saved.")
        compose.onNodeWithText("Preview").performClick()
        compose.waitForNode(hasContentDescription("Scanned document, page 1"))
        compose.onNodeWithText("Page 1 of 2").assertExists()
        compose.inDialog("Next").performClick()
        compose.waitForText("Page 2 of 2")
        compose.inDialog("Text").performClick()
        // The blank page yields the empty-text message.
        compose.waitForText("No text found on this page.")
        compose.inDialog("Prev").performClick()
        compose.waitForText("STATEMENT OF ACCOUNT")
        // After Retry OCR, the first page's text must show again.
        compose.inDialog("Retry OCR").performClick()
        compose.waitForText("STATEMENT OF ACCOUNT")
    }

    @Test
    fun reviewInvoiceDetails() {
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        compose.waitForText("Two OCR reads:")
        compose.waitForText("• Item columns are inferred from printed headers")
        compose.inDialog("Item 1 · 6 filled fields").assertExists()
        // Edit a field.
        compose.editValue("Edit", "INV-2042")
        compose.waitForText("INV-2042")
        // The edit must reach disk with corrected set.
        assertTrue(storedInvoice().fields.getValue("invoice_number").let { it.corrected && it.value == "INV-2042" })
        // Correct an item value, add a missing item, approve an item.
        compose.editValue("Correct value", "Steel Bolts M8")
        compose.waitForText("Steel Bolts M8")
        compose.onNodeWithText("Add missing item").performClick()
        // Two read items plus the added one.
        compose.waitForText("Items (3)")
        // This approves the first item, which then shows as Reviewed.
        compose.clickFirst("Approve item")
        compose.waitForText("Item 1 · 6 filled fields · Reviewed")
        compose.onNodeWithText("Show all fields / add missing values").performClick()
        compose.onNodeWithText("Due date").assertExists()
        compose.onNodeWithText("Approve for Windows").performClick()
        compose.waitForText("Review saved on this phone.")
        compose.onNodeWithText("Reviewed").assertExists()
        // Approval for Windows is stored as reviewed in the invoice file.
        assertTrue(storedInvoice().reviewed)
        compose.clickFirst("View page 1")
        compose.waitForText("Page 1 of 1")
        // A failed read offers Retry analysis.
        compose.inDialog("Close").performClick()
        // An empty JSON object cannot be read as an invoice, so the preview offers Retry analysis.
        File(compose.scanFolders().single(), "invoice-v1.json").writeText("{}")
        compose.onNodeWithText("Preview").performClick()
        compose.waitForText("Retry analysis")
        // With the file gone, Retry analysis must extract the invoice again.
        File(compose.scanFolders().single(), "invoice-v1.json").delete()
        compose.onNodeWithText("Retry analysis").performClick()
        compose.waitForText("Two OCR reads:")
    }

    @Test
    fun compareScanEvidence() {
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        compose.waitForText("Two OCR reads:")
        compose.clickFirst("Compare scan evidence")
        // The region image for the invoice number appears once the comparison has loaded.
        compose.waitForNode(hasContentDescription("Original scan region for Invoice number"))
        compose.onNodeWithText("Compare invoice number").assertExists()
        compose.inDialog("Extracted value").assertExists()
        // Two Close nodes exist while the comparison is open, and the second one is tapped.
        compose.onAllNodesWithText("Close")[1].performClick()
        // The match is on exact text, so this finds an item's Compare button and not Compare scan
        // evidence.
        compose.clickFirst("Compare")
        compose.waitForNode(hasContentDescription("Original scan region for Description for item 1"))
    }

    @Test
    fun sharePdf() {
        // FileProvider caches its path setup per authority in a static map; clearing it makes the
        // provider read this test's files directory.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        compose.onNodeWithText("Bank statement").performClick()
        compose.scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        compose.waitForText("Scan saved.")
        compose.onNodeWithText("Share").performClick()
        compose.waitForText("Choose an app to share your PDF.")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        // The receiving app must be granted read access to the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.evbevio.scanbridge.scanfiles", "${uri.scheme}://${uri.authority}")
        val shared = compose.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared bytes are those of the searchable PDF, not document.pdf.
        assertEquals(File(compose.scanFolders().single(), "searchable-v2.pdf").readBytes().toList(), shared.toList())
        compose.onNodeWithText("Preview").performClick()
        compose.inDialog("Share PDF").performClick()
        compose.waitForIdle()
        // Share PDF in the preview must also open a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun saveChecksTypeIdsAndPageCount() {
        val page = Uri.fromFile(MadePages.blank(temp.newFile("page.jpg")))
        // Builds a scanner result of n pages that all point at the same blank image.
        fun result(pages: Int) = GmsDocumentScanningResult(List(pages) { GmsDocumentScanningResult.Page(page) }, GmsDocumentScanningResult.Pdf(page, pages))
        val storage = ScanStorage(compose.activity)
        // Each triple breaks one rule: an unaccepted type, a client of "..", a batch with a slash,
        // an 81-character client, or an empty batch.
        listOf(
            Triple("invoice", "C1", "B1"), Triple("purchase", "..", "B1"), Triple("purchase", "C1", "a/b"),
            Triple("purchase", "x".repeat(81), "B1"), Triple("purchase", "C1", ""),
        ).forEach { (type, client, batch) -> assertThrows(IllegalArgumentException::class.java) { storage.save(result(1), type, client, batch) } }
        // 41 pages are refused too.
        assertThrows(IllegalArgumentException::class.java) { storage.save(result(41), "purchase", "C1", "B1") }
        // No refused save leaves a folder behind.
        assertEquals(emptyList<File>(), compose.scanFolders())
        // Dots, underscores and hyphens are accepted, and the page count comes back as 1.
        assertEquals(1, storage.save(result(1), "bank_statement", "C.1", "B_1-2").pages)
    }
}
