package com.evbevio.scanbridge

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class ScanJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()

    @After fun clearScanner() { System.clearProperty(GmsDocumentScanning.PAGES_SETTING) }

    private fun waitForText(text: String, substring: Boolean = true) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun scan(vararg pages: File) {
        System.setProperty(GmsDocumentScanning.PAGES_SETTING, pages.joinToString(File.pathSeparator))
        compose.onNodeWithText("Scan and store document").performClick()
    }

    private fun scanFolders() = File(compose.activity.filesDir, "scans").listFiles().orEmpty().toList()

    @Test
    fun scanAndStoreBankStatement() {
        compose.onNodeWithText("Bank statement").performClick()
        scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        waitForText("Scan saved. Tap Send to Windows")
        compose.onNodeWithText("Client_001 · Bank statement").assertExists()
        compose.onNodeWithText("1 pages · batch_", substring = true).assertExists()
        compose.onNodeWithText("Pending transfer").assertExists()
        val folder = scanFolders().single()
        listOf("document.pdf", "pages/page_001.jpg", "metadata.json").forEach { assertTrue(it, File(folder, it).length() > 0) }
    }

    @Test
    fun badIdsAndCancelledScanStoreNothing() {
        compose.onNodeWithText("Client_001").performTextReplacement("my client")
        scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        compose.waitForIdle()
        compose.onNodeWithText("Client and batch IDs: 1-80 letters", substring = true).assertExists()
        compose.onNodeWithText("my client").performTextReplacement("Client_002")
        scan()
        compose.waitForIdle()
        compose.onNodeWithText("No scans yet").assertExists()
        assertEquals(emptyList<File>(), scanFolders())
    }

    @Test
    fun readPurchaseInvoice() {
        scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        waitForText("Invoice details ready")
        val folder = scanFolders().single()
        listOf("searchable-v2.pdf", "ocr-v2.json", "ocr-layout-v2.json", "invoice-v1.json", "ocr-recheck-v1.json").forEach { assertTrue(it, File(folder, it).isFile) }
        println(File(folder, "invoice-v1.json").readText())
        waitForText("Two OCR reads:")
        compose.onNodeWithText("INV-2041").assertExists()
    }
}
