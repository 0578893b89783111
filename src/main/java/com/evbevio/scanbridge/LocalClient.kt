/*
 * Talks HTTPS to a paired Windows receiver whose certificate is pinned by SHA-256 fingerprint.
 * Every call goes through connection, which adds the pinned socket factory, the timeouts and an
 * optional bearer token. request and pollPairing then write any body, read the reply with read,
 * and turn non-2xx codes into errors. pair creates a pairing request and polls it until the
 * receiver decides. sendDocument uploads a file in resumable chunks and then commits it, and
 * sendInvoiceUnderstanding posts one JSON payload and checks the receipt.
 */
package com.evbevio.scanbridge

import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

class LocalClient(private val host: String, private val port: Int, fingerprint: String) {
    /**
     * Built once per client, so every connection shares the same trust check. The fingerprint must
     * be 64 lowercase hex digits with no separators, because it is compared byte for byte with the
     * digest formatted through %02x.
     */
    private val sslFactory = pinnedSslContext(fingerprint).socketFactory
    /**
     * Posts the pairing code and device identity, then polls up to 30 times with 2 s sleeps, so
     * approval must come within about a minute. The returned receiver takes its host, port and
     * fingerprint from the QR details, not from this client's constructor arguments.
     */
    fun pair(info: PairingDetails, deviceId: String, deviceName: String, update:(String)->Unit): SavedReceiver { val pairRequest=jsonRequest("POST","/v1/pair/requests",null,JSONObject().put("pairing_code",info.code).put("device_id",deviceId).put("device_name",deviceName)); val id=pairRequest.getString("request_id"); repeat(30){ update("Approve this phone in the Windows receiver (${it+1}/30)"); val poll=pollPairing(id,info.code); when(poll.getString("status")){ "approved"->return SavedReceiver(info.host,info.port,info.fingerprint,poll.getString("token")); "rejected"->error("The Windows user rejected pairing"); else->Thread.sleep(2000) } }; error("Pairing timed out. Generate a new QR code.") }
    /**
     * The pairing code travels as the X-Pairing-Proof header without a bearer token. The header
     * must be set before read, because reading responseCode sends the request.
     */
    private fun pollPairing(id: String, proof:String): JSONObject { val c=connection("GET","/v1/pair/requests/$id"); try{c.setRequestProperty("X-Pairing-Proof", proof); val raw=read(c); if(c.responseCode !in 200..299) error("Pairing failed (${c.responseCode}): ${raw.take(160)}"); return JSONObject(raw)}finally{c.disconnect()} }
    fun ping(): JSONObject = request("GET","/v1/health")
    /**
     * document_id must equal doc.id, and the UTF-8 body may be at most 10,485,760 bytes. The
     * receipt goes to InvoiceTransfer.requireReceipt together with the id and this body's SHA-256.
     */
    fun sendInvoiceUnderstanding(receiver: SavedReceiver, doc: ScanDocument, payload: JSONObject) { require(payload.getString("document_id")==doc.id); val body=payload.toString().toByteArray(Charsets.UTF_8); require(body.size<=10_485_760){"Invoice details exceed the 10 MB receiver limit"}; val receipt=request("POST","/v1/documents/${doc.id}/understanding",receiver.token,body); InvoiceTransfer.requireReceipt(receipt,doc.id,InvoiceTransfer.sha256(body)) }
    /**
     * Accepts files of 1 to 157,286,400 bytes. A complete status ends the call; otherwise the
     * chunk size must be at most 1 MiB and the resume offset must lie on a chunk boundary. Chunks
     * are numbered offset/chunk: with 2,500,000 bytes and 1,048,576-byte chunks, chunks 0 and 1
     * are full and chunk 2 holds 402,848 bytes. Each new offset comes from the reply.
     */
    fun sendDocument(receiver: SavedReceiver, doc: ScanDocument, file: File, update:(String)->Unit) { val size=file.length(); require(size in 1..157_286_400L){"Document package exceeds 150 MB"}; val metadata=JSONObject().put("document_id",doc.id).put("document_type",doc.type).put("client_reference",doc.client).put("batch_id",doc.batch).put("size",size).put("sha256",ScanStorage.sha256(file)); val init=jsonRequest("POST","/v1/transfers",receiver.token,metadata); if(init.getString("status")=="complete") return; val session=init.getString("session_id"); val chunk=init.getInt("chunk_size"); require(chunk in 1..1048576){"Invalid transfer chunk size"}; var offset=init.getLong("uploaded_bytes"); require(offset in 0..size && offset%chunk==0L){"Invalid resume offset"}; RandomAccessFile(file,"r").use{input-> input.seek(offset); while(offset<size){ val bytes=ByteArray(minOf(chunk.toLong(),size-offset).toInt()); input.readFully(bytes); val reply=request("PUT","/v1/transfers/$session/chunks/${offset/chunk}",receiver.token,bytes,"Content-Type" to "application/octet-stream"); offset=reply.getLong("uploaded_bytes"); update("Sending ${doc.client}: ${100*offset/size}%") } }; require(request("POST","/v1/transfers/$session/commit",receiver.token).getString("status") == "complete"){"Receiver did not confirm completion"} }
    private fun jsonRequest(method:String,path:String,token:String?,json:JSONObject): JSONObject = request(method,path,token,json.toString().toByteArray(Charsets.UTF_8))
    /**
     * Body, headers and fixed-length mode must be set before read touches responseCode. A 2xx body
     * that is not JSON makes JSONObject throw, and any other code becomes an error quoting at most
     * 180 characters.
     */
    private fun request(method:String,path:String,token:String?=null,body:ByteArray?=null,contentType:Pair<String,String>?=null): JSONObject { val c=connection(method,path,token); try{ if(body!=null){c.doOutput=true; c.setRequestProperty("Content-Type",contentType?.second ?: "application/json"); c.setFixedLengthStreamingMode(body.size); c.outputStream.use{it.write(body)}}; val raw=read(c); if(c.responseCode !in 200..299) error("Receiver returned ${c.responseCode}: ${raw.take(180)}"); return JSONObject(raw)}finally{c.disconnect()}}
    // The receiver certificate is pinned by fingerprint, so the host name is not checked.
    private fun connection(method:String,path:String,token:String?=null): HttpsURLConnection { val c=(URL("https://$host:$port$path").openConnection() as HttpsURLConnection); c.sslSocketFactory=sslFactory; c.hostnameVerifier=HostnameVerifier{_,_->true}; c.requestMethod=method; c.connectTimeout=8000; c.readTimeout=30000; c.useCaches=false; token?.let{c.setRequestProperty("Authorization","Bearer $it")}; return c }
    /**
     * Reads the error stream for non-2xx codes, and a missing stream becomes an empty string.
     */
    private fun read(c:HttpsURLConnection)=(if(c.responseCode in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use{it.readText()}.orEmpty()
}

// Trusts only a server whose leaf certificate SHA-256 matches the paired fingerprint.
private fun pinnedSslContext(fingerprint: String): SSLContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(object: X509TrustManager { override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(); override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) { throw CertificateException("Client certificates not supported") }; override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?){ val cert=chain?.firstOrNull() ?: throw CertificateException("No server certificate"); cert.checkValidity(); val actual=MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(""){"%02x".format(it)}; if(!MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), fingerprint.toByteArray(Charsets.UTF_8))) throw CertificateException("Receiver certificate does not match pairing QR") } }), SecureRandom()) }
