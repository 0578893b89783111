/*
 * App tests that pair with a local receiver through a QR file and send scans to it. startReceiver
 * must run first: it names the QR file through a system property and keeps the receiver so that
 * stop can close it. pair then taps Pair via QR and waits for the paired message. receivedPackages
 * opens every package in the receiver's documents folder, checks each file against the manifest's
 * sha256, and returns the document IDs for comparison with the scans stored on the phone.
 */
package com.evbevio.scanbridge

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evbevio.scanbridge.stubs.WindowsReceiver
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The very tall screen keeps long content laid out in full, so tests can find text far down
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h8000dp")
class ReceiverJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()
    private var receiver: WindowsReceiver? = null

    /**
     * Clearing both scanner settings keeps a QR file or page list from leaking into the next test.
     */
    @After fun stop() {
        receiver?.close()
        System.clearProperty(GmsBarcodeScanning.QR_FILE_SETTING)
        System.clearProperty(GmsDocumentScanning.PAGES_SETTING)
    }

    /**
     * approve and invoiceCapable are handed to WindowsReceiver; the tests use them for a rejecting
     * receiver and for one that takes only the PDF.
     */
    private fun startReceiver(approve: Boolean = true, invoiceCapable: Boolean = true): WindowsReceiver {
        val qr = temp.newFile()
        System.setProperty(GmsBarcodeScanning.QR_FILE_SETTING, qr.path)
        return WindowsReceiver(temp.newFolder(), qr, approve, invoiceCapable).also { receiver = it }
    }

    /**
     * Waiting for the paired message ensures pairing has finished before the test goes on.
     */
    private fun pair() {
        compose.onNodeWithText("Pair via QR").performClick()
        compose.waitForText("Paired with Windows PC at 127.0.0.1")
    }

    @Test
    fun pairViaQrSurvivesRestart() {
        val receiver = startReceiver()
        pair()
        compose.onNodeWithText("Windows paired: 127.0.0.1:${receiver.port}").assertExists()
        // recreate rebuilds the activity, so the pairing must come back from storage.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Windows paired: 127.0.0.1:${receiver.port}").assertExists()
    }

    @Test
    fun pairingRefusals() {
        val receiver = startReceiver(approve = false)
        // This is the same QR file that startReceiver named; it is rewritten between attempts.
        val qr = File(System.getProperty(GmsBarcodeScanning.QR_FILE_SETTING)!!)
        compose.onNodeWithText("Pair via QR").performClick()
        compose.waitForText("Pairing failed: The Windows user rejected pairing")
        qr.writeText("not a pairing code")
        compose.onNodeWithText("Pair via QR").performClick()
        compose.waitForText("Invalid pairing QR: ")
        // The QR stays valid but carries a different well-formed fingerprint, and the receiver now
        // approves, so pairing must fail for a reason other than rejection.
        qr.writeText(JSONObject(receiver.qrText).put("fingerprint", "ab".repeat(32)).toString())
        receiver.decide(true)
        compose.onNodeWithText("Pair via QR").performClick()
        compose.waitForText("Pairing failed: ")
        compose.onNodeWithText("Pairing failed: The Windows user rejected pairing").assertDoesNotExist()
        // With the QR file gone, the scanner itself fails.
        qr.delete()
        compose.onNodeWithText("Pair via QR").performClick()
        compose.waitForText("QR scanner unavailable: ")
        compose.onNodeWithText("No Windows PC paired").assertExists()
        // None of the refusals leaves a pairing stored.
        assertNull(PairingStore(compose.activity).load())
    }

    @Test
    fun unpair() {
        startReceiver()
        pair()
        compose.onNodeWithText("Unpair phone").performClick()
        compose.waitForText("Device unpaired on phone")
        compose.onNodeWithText("No Windows PC paired").assertExists()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("No Windows PC paired").assertExists()
    }

    /** Each received package holds manifest.json, document.pdf and pages/, with matching sha256s. */
    private fun receivedPackages(receiver: WindowsReceiver) = File(receiver.folder, "documents").listFiles { f -> f.name.endsWith(".ajsdscan") }!!.map { file ->
        ZipFile(file).use { zip ->
            val manifest = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).readBytes().decodeToString())
            val files = manifest.getJSONArray("files")
            val names = (0 until files.length()).map { files.getJSONObject(it) }.map { entry ->
                val bytes = zip.getInputStream(zip.getEntry(entry.getString("name"))).readBytes()
                // Each file's bytes must hash to the sha256 listed in its manifest entry.
                assertEquals(entry.getString("sha256"), InvoiceTransfer.sha256(bytes))
                entry.getString("name")
            }
            // This holds only for one-page scans, and in this order.
            assertEquals(listOf("document.pdf", "pages/page_001.jpg"), names)
            manifest.getString("document_id")
        }
    }

    @Test
    fun sendAllPendingToWindows() {
        val receiver = startReceiver()
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        compose.waitForText("Two OCR reads:")
        // Approving here records a human review, which is checked below as the approval method.
        compose.onNodeWithText("Approve for Windows").performClick()
        compose.waitForText("Review saved on this phone.")
        compose.inDialog("Close").performClick()
        compose.onNodeWithText("Bank statement").performClick()
        compose.scan(MadePages.bankStatement(temp.newFile("statement.jpg")))
        compose.waitForText("Scan saved. Tap Send to Windows")
        // Pairing after both scans leaves two scans pending, which the send-all button counts.
        pair()
        compose.onNodeWithText("Send all pending to Windows (2)").performClick()
        compose.waitForText("Successfully delivered 2 complete document(s) to Windows")
        compose.onNodeWithText("Pending transfer").assertDoesNotExist()
        val invoiceId = ScanStorage(compose.activity).list().single { it.type == "purchase" }.id
        // Every scan on the phone must arrive, matched by document ID.
        assertEquals(ScanStorage(compose.activity).list().map { it.id }.toSet(), receivedPackages(receiver).toSet())
        val details = JSONObject(File(receiver.folder, "documents/$invoiceId.invoice.json").readText())
        assertEquals("human_review", details.getString("approval_method"))
    }

    @Test
    fun unreviewedInvoiceThatFailsChecksStaysOnPhone() {
        val receiver = startReceiver()
        pair()
        // 999.00 breaks the invoice arithmetic, and the invoice is not approved before sending.
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg"), grandTotal = "999.00"))
        compose.waitForText("Two OCR reads:")
        compose.inDialog("Close").performClick()
        compose.onNodeWithText("Send to Windows").performClick()
        // The refused send reopens the invoice details and keeps the scan pending.
        compose.waitForText("Transfer interrupted: Some invoice values need checking")
        compose.inDialog("Invoice details").assertExists()
        compose.onNodeWithText("Pending transfer").assertExists()
        // Not even the PDF is delivered.
        assertEquals(emptyList<String>(), receivedPackages(receiver))
    }

    @Test
    fun receiverWithoutInvoiceCapabilityGetsThePdfOnly() {
        val receiver = startReceiver(invoiceCapable = false)
        pair()
        compose.scan(MadePages.invoice(temp.newFile("invoice.jpg")))
        compose.waitForText("Two OCR reads:")
        compose.onNodeWithText("Approve and send to Windows").performClick()
        // Without invoice capability, the PDF arrives but no .json file is written, and the scan
        // stays pending.
        compose.waitForText("1 invoice PDF(s) received, but fields remain pending")
        compose.onNodeWithText("Pending transfer").assertExists()
        assertEquals(1, receivedPackages(receiver).size)
        assertEquals(emptyList<File>(), File(receiver.folder, "documents").listFiles { f -> f.name.endsWith(".json") }!!.toList())
    }

    @Test
    fun removeDeliveredScans() {
        startReceiver()
        pair()
        compose.onNodeWithText("Bank statement").performClick()
        compose.scan(MadePages.bankStatement(temp.newFile("one.jpg")))
        compose.waitForText("Scan saved.")
        compose.onAllNodesWithText("Send to Windows")[0].performClick()
        compose.waitForText("Successfully delivered 1 complete document(s) to Windows")
        // The second scan is stored under Client_002 and is never sent.
        compose.onNodeWithText("Client_001").performTextReplacement("Client_002")
        compose.scan(MadePages.bankStatement(temp.newFile("two.jpg")))
        compose.waitForText("Scan saved.")
        // Transfers (1) counts the one scan still pending.
        compose.onNodeWithText("Transfers (1)").performClick()
        compose.onNodeWithText("Remove already delivered scans from this phone").performClick()
        compose.onNodeWithText("Remove delivered").performClick()
        compose.waitForText("Removed 1 delivered scan(s) from this phone")
        // Only the undelivered Client_002 scan and its folder remain.
        assertEquals(listOf("Client_002"), ScanStorage(compose.activity).list().map { it.client })
        assertEquals(1, compose.scanFolders().size)
    }
}
