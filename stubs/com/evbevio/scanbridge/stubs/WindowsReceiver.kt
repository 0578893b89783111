// Stand-in for the Windows receiver (another program, which these machines lack): a small HTTPS
// server on a loopback port that serves what LocalClient calls and does the real work. At start it
// makes a self-signed certificate and shows the pairing QR text (host, port, the certificate's
// SHA-256 and a fresh pairing code), printing it and writing it to the file that the QR scanner
// stand-in reads. It keeps what it receives in its folder: documents/<id>.ajsdscan (the package)
// and documents/<id>.invoice.json (the invoice details); partial/ holds unfinished uploads.
package com.evbevio.scanbridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class WindowsReceiver(
    val folder: File,
    qrFile: File?,
    /** true or false answers each pairing request at once; null leaves it to approve / reject. */
    private val autoApprove: Boolean? = null,
    invoiceCapable: Boolean = true,
    private val chunkSize: Int = 262_144,
    port: Int = 0,
) : AutoCloseable {
    private class PairRequest(@Volatile var status: String = "pending", @Volatile var token: String? = null)
    private class Session(val documentId: String, val sha256: String, val size: Long, val part: File)

    private val random = SecureRandom()
    private val code = (1..8).map { random.nextInt(10) }.joinToString("")
    private val requests = ConcurrentHashMap<String, PairRequest>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val capabilities = if (invoiceCapable) listOf("invoice_understanding_v1") else emptyList()
    private val server: HttpsServer
    val qrText: String

    init {
        File(folder, "documents").mkdirs(); File(folder, "partial").mkdirs()
        val password = UUID.randomUUID().toString().toCharArray()
        val store = File(folder, "receiver.p12").apply { delete() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "receiver",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=Windows receiver",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val certificate = keys.getCertificate("receiver") as X509Certificate
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, random)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/v1/") { exchange -> exchange.use { handle(it) } }
        server.start()
        qrText = JSONObject()
            .put("type", "ajsd-scanbridge-pair")
            .put("host", InetAddress.getLoopbackAddress().hostAddress)
            .put("port", server.address.port)
            .put("fingerprint", sha256(certificate.encoded))
            .put("code", code)
            .toString()
        qrFile?.writeText(qrText)
    }

    val port: Int get() = server.address.port

    /** The Windows user's answer to every pairing request still pending. */
    fun decide(approve: Boolean) = requests.values.filter { it.status == "pending" }.forEach { answer(it, approve) }

    override fun close() = server.stop(0)

    private fun answer(request: PairRequest, approve: Boolean) {
        if (approve) request.token = UUID.randomUUID().toString().also { tokens += it }
        request.status = if (approve) "approved" else "rejected"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        val reply: Pair<Int, JSONObject> = try {
            when {
                method == "GET" && path == "/v1/health" -> 200 to JSONObject().put("status", "ok").put("capabilities", JSONArray(capabilities))
                method == "POST" && path == "/v1/pair/requests" -> pairRequest(JSONObject(String(body)))
                method == "GET" && path.startsWith("/v1/pair/requests/") -> pairStatus(path.substringAfterLast('/'), exchange.requestHeaders.getFirst("X-Pairing-Proof"))
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens -> 401 to error("Not paired")
                method == "POST" && path == "/v1/transfers" -> startTransfer(JSONObject(String(body)))
                method == "PUT" && path.matches(Regex("/v1/transfers/[^/]+/chunks/\\d+")) -> chunk(path.split('/')[3], path.split('/')[5].toLong(), body)
                method == "POST" && path.matches(Regex("/v1/transfers/[^/]+/commit")) -> commit(path.split('/')[3])
                method == "POST" && path.matches(Regex("/v1/documents/[^/]+/understanding")) && capabilities.isNotEmpty() -> understanding(path.split('/')[3], body)
                else -> 404 to error("Not found")
            }
        } catch (exception: Exception) {
            400 to error(exception.message ?: "Bad request")
        }
        val bytes = reply.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun pairRequest(json: JSONObject): Pair<Int, JSONObject> {
        if (json.getString("pairing_code") != code) return 403 to error("Wrong pairing code")
        val id = UUID.randomUUID().toString()
        val request = PairRequest().also { requests[id] = it }
        println("Pairing request from ${json.getString("device_name")} (${json.getString("device_id")}): " +
            (autoApprove?.let { if (it) "approved" else "rejected" } ?: "type a to approve, r to reject"))
        autoApprove?.let { answer(request, it) }
        return 200 to JSONObject().put("request_id", id).put("status", request.status)
    }

    private fun pairStatus(id: String, proof: String?): Pair<Int, JSONObject> {
        val request = requests[id] ?: return 404 to error("Unknown pairing request")
        if (proof != code) return 403 to error("Wrong pairing proof")
        return 200 to JSONObject().put("status", request.status).also { reply -> request.token?.let { reply.put("token", it) } }
    }

    private fun startTransfer(json: JSONObject): Pair<Int, JSONObject> {
        val id = UUID.fromString(json.getString("document_id")).toString()
        val sha256 = json.getString("sha256").also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid sha256" } }
        val size = json.getLong("size").also { require(it > 0) { "Invalid size" } }
        val done = File(folder, "documents/$id.ajsdscan")
        if (done.isFile && sha256(done.readBytes()) == sha256) return 200 to JSONObject().put("status", "complete")
        // A part left by an earlier upload of the same package is resumed at its last whole chunk.
        val part = File(folder, "partial/$id-$sha256.part")
        if (part.isFile) RandomAccessFile(part, "rw").use { it.setLength(part.length() / chunkSize * chunkSize) }
        val session = UUID.randomUUID().toString()
        sessions[session] = Session(id, sha256, size, part)
        return 200 to JSONObject().put("status", "uploading").put("session_id", session).put("chunk_size", chunkSize).put("uploaded_bytes", part.length())
    }

    private fun chunk(sessionId: String, index: Long, bytes: ByteArray): Pair<Int, JSONObject> {
        val session = sessions[sessionId] ?: return 404 to error("Unknown transfer")
        val uploaded = session.part.length()
        if (index * chunkSize != uploaded) return 409 to error("Expected chunk ${uploaded / chunkSize}").put("uploaded_bytes", uploaded)
        require(bytes.size in 1..chunkSize && uploaded + bytes.size <= session.size) { "Chunk does not fit the package" }
        session.part.appendBytes(bytes)
        return 200 to JSONObject().put("uploaded_bytes", session.part.length())
    }

    private fun commit(sessionId: String): Pair<Int, JSONObject> {
        val session = sessions.remove(sessionId) ?: return 404 to error("Unknown transfer")
        val bytes = session.part.readBytes()
        if (bytes.size.toLong() != session.size || sha256(bytes) != session.sha256) {
            session.part.delete()
            return 422 to error("Package size or sha256 does not match")
        }
        check(session.part.renameTo(File(folder, "documents/${session.documentId}.ajsdscan").apply { delete() })) { "Cannot store package" }
        println("Received package ${session.documentId}")
        return 200 to JSONObject().put("status", "complete")
    }

    private fun understanding(documentId: String, body: ByteArray): Pair<Int, JSONObject> {
        val id = UUID.fromString(documentId).toString()
        require(JSONObject(String(body)).getString("document_id") == id) { "Payload names another document" }
        File(folder, "documents/$id.invoice.json").writeBytes(body)
        println("Received invoice details for $id")
        return 200 to JSONObject().put("status", "stored").put("document_id", id).put("payload_sha256", sha256(body))
    }

    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Starts the receiver stand-in: --folder DIR (default target/receiver), --port N (default a free
 * one), --qr-file FILE (default the scanbridge.qr.file setting, else DIR/pairing-qr.txt),
 * --approve or --reject (answer pairing requests at once), --no-invoice (without the invoice
 * details capability). Otherwise type a or r to approve or reject pending requests.
 */
fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val folder = File(option("--folder") ?: "target/receiver")
    val qrFile = File(option("--qr-file") ?: System.getProperty("scanbridge.qr.file") ?: File(folder, "pairing-qr.txt").path)
    val receiver = WindowsReceiver(
        folder, qrFile,
        autoApprove = if ("--approve" in args) true else if ("--reject" in args) false else null,
        invoiceCapable = "--no-invoice" !in args,
        port = option("--port")?.toInt() ?: 0,
    )
    println("Windows receiver stand-in on port ${receiver.port}, keeping files in ${folder.absolutePath}")
    println("Pairing QR (also in ${qrFile.absolutePath}):")
    println(receiver.qrText)
    generateSequence(::readLine).forEach { line ->
        when (line.trim()) { "a" -> receiver.decide(true); "r" -> receiver.decide(false) }
    }
    // Without a console the receiver keeps serving until it is stopped.
    Thread.currentThread().join()
}
