package com.evbevio.scanbridge

import com.evbevio.scanbridge.stubs.WindowsReceiver
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Pairing codes, LocalClient against the receiver stand-in, and the invoice details transfer. */
class TransferRulesTest {
    companion object {
        /**
         * The receiver and the tests both keep files here, and stop deletes it after all tests.
         */
        private val folder = kotlin.io.path.createTempDirectory("receiver").toFile()
        private lateinit var receiver: WindowsReceiver
        private lateinit var paired: SavedReceiver

        @BeforeClass @JvmStatic fun start() {
            // With auto-approval, pair finishes without anyone answering. The resume test's
            // numbers assume this 65_536-byte chunk size.
            receiver = WindowsReceiver(folder, null, autoApprove = true, chunkSize = 65_536)
            val details = parsePairingQr(receiver.qrText)
            paired = LocalClient(details.host, details.port, details.fingerprint).pair(details, "device", "Test phone") {}
        }

        @AfterClass @JvmStatic fun stop() { receiver.close(); folder.deleteRecursively() }
    }

    /**
     * Passing another fingerprint lets a test check that a certificate that does not match is
     * refused.
     */
    private fun client(fingerprint: String = paired.fingerprint) = LocalClient(paired.host, paired.port, fingerprint)
    private fun document() = ScanDocument(UUID.randomUUID().toString(), "bank_statement", "C", "B", 1, "", false)

    @Test
    fun uploadResumesFromTheReceiversUploadedBytes() {
        val doc = document()
        // The file is 327 780 bytes: five whole 65 536-byte chunks and a sixth chunk of 100 bytes.
        val bytes = Random.nextBytes(5 * 65_536 + 100)
        val file = File(folder, "upload.bin").apply { writeBytes(bytes) }
        // The receiver already holds the first two chunks from an earlier, interrupted upload.
        File(folder, "partial/${doc.id}-${InvoiceTransfer.sha256(bytes)}.part").writeBytes(bytes.copyOf(2 * 65_536))
        val updates = mutableListOf<String>()
        client().sendDocument(paired, doc, file) { updates += it }
        // The two chunks the receiver already holds give no update. After chunk k the percentage
        // is 100·k·65 536 / 327 780, rounded down. That gives 59, 79 and 99 for chunks 3 to 5,
        // then 100 after the last chunk.
        assertEquals(listOf(3, 4, 5).map { "Sending C: ${100L * it * 65_536 / bytes.size}%" } + "Sending C: 100%", updates)
        assertArrayEquals(bytes, File(folder, "documents/${doc.id}.ajsdscan").readBytes())
        // A package the receiver already holds is not sent again.
        updates.clear()
        client().sendDocument(paired, doc, file) { updates += it }
        assertEquals(emptyList<String>(), updates)
    }

    @Test
    fun clientRefusals() {
        // These sixty-four hex digits are not the receiver certificate's SHA-256, so the TLS
        // connection fails.
        assertThrows(javax.net.ssl.SSLException::class.java) { client("ab".repeat(32)).ping() }
        val empty = File(folder, "empty.bin").apply { writeBytes(ByteArray(0)) }
        assertThrows(IllegalArgumentException::class.java) { client().sendDocument(paired, document(), empty) {} }
        WindowsReceiver(File(folder, "wide"), null, autoApprove = true, chunkSize = 2_000_000).use { wide ->
            val details = parsePairingQr(wide.qrText)
            val widePaired = LocalClient(details.host, details.port, details.fingerprint).pair(details, "device", "Test phone") {}
            val error = assertThrows(IllegalArgumentException::class.java) {
                LocalClient(details.host, details.port, details.fingerprint).sendDocument(widePaired, document(), File(folder, "upload.bin").apply { writeBytes(ByteArray(10)) }) {}
            }
            assertEquals("Invalid transfer chunk size", error.message)
        }
        assertThrows(IllegalStateException::class.java) { client().pair(PairingDetails(paired.host, paired.port, paired.fingerprint, "wrong"), "device", "Test phone") {} }
    }

    @Test
    fun parsePairingQrRefusals() {
        val good = JSONObject(receiver.qrText)
        assertEquals(PairingDetails("127.0.0.1", receiver.port, good.getString("fingerprint"), good.getString("code")), parsePairingQr(receiver.qrText))
        // Each text breaks one rule: it is not JSON, has another type, an uppercase fingerprint,
        // port 0, an empty code or no host. The text also serves as the failure message.
        listOf(
            "https://example.invalid/pair",
            JSONObject(receiver.qrText).put("type", "other").toString(),
            JSONObject(receiver.qrText).put("fingerprint", good.getString("fingerprint").uppercase()).toString(),
            JSONObject(receiver.qrText).put("port", 0).toString(),
            JSONObject(receiver.qrText).put("code", "").toString(),
            JSONObject(receiver.qrText).apply { remove("host") }.toString(),
        ).forEach { text -> assertThrows(text, Exception::class.java) { parsePairingQr(text) } }
    }

    @Test
    fun invoiceDetailsPayloadAndReceipt() {
        val doc = document().copy(type = "purchase")
        val reviewed = InvoiceAnalysis("invoice", emptyMap(), emptyList(), emptyList(), emptyList(), emptyList(), reviewed = true)
        val verification = InvoiceVerification(emptyMap(), emptyList(), "a".repeat(64), emptyList(), true)
        // Each of the three refusals below changes one input: an unreviewed analysis, a bank
        // statement type or an uppercase digest.
        val payload = InvoiceTransfer.payload(doc, reviewed, verification, "b".repeat(64))
        assertEquals("human_review", payload.getString("approval_method"))
        assertThrows(IllegalArgumentException::class.java) { InvoiceTransfer.payload(doc, reviewed.copy(reviewed = false), verification, "b".repeat(64)) }
        assertThrows(IllegalArgumentException::class.java) { InvoiceTransfer.payload(doc.copy(type = "bank_statement"), reviewed, verification, "b".repeat(64)) }
        assertThrows(IllegalArgumentException::class.java) { InvoiceTransfer.payload(doc, reviewed, verification, "B".repeat(64)) }
        // The receiver stand-in stores the payload and its receipt names the bytes it got.
        client().sendInvoiceUnderstanding(paired, doc, payload)
        assertEquals(payload.toString(), File(folder, "documents/${doc.id}.invoice.json").readText())
        // requireReceipt accepts status stored with the matching document id and payload digest.
        // The next two lines change the digest and then the status.
        val receipt = JSONObject().put("status", "stored").put("document_id", doc.id).put("payload_sha256", "c".repeat(64))
        InvoiceTransfer.requireReceipt(receipt, doc.id, "c".repeat(64))
        assertThrows(IllegalArgumentException::class.java) { InvoiceTransfer.requireReceipt(receipt, doc.id, "d".repeat(64)) }
        assertThrows(IllegalArgumentException::class.java) { InvoiceTransfer.requireReceipt(JSONObject(receipt.toString()).put("status", "pending"), doc.id, "c".repeat(64)) }
        assertTrue(InvoiceTransfer.isSupported(client().ping()))
        assertFalse(InvoiceTransfer.isSupported(JSONObject()))
        assertFalse(InvoiceTransfer.isSupported(JSONObject().put("capabilities", JSONArray(listOf("invoice_understanding_v2")))))
    }
}
