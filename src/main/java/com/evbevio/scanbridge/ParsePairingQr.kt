package com.evbevio.scanbridge

import org.json.JSONObject

/**
 * Reads the Windows receiver's pairing QR: a JSON object with type "ajsd-scanbridge-pair",
 * host, port, fingerprint (SHA-256 of its certificate, 64 lowercase hex digits) and code.
 * Throws on anything else.
 */
fun parsePairingQr(text: String): PairingDetails {
    val json = JSONObject(text)
    require(json.optString("type") == "ajsd-scanbridge-pair") { "Not a ScanBridge pairing code" }
    val details = PairingDetails(json.getString("host"), json.getInt("port"), json.getString("fingerprint"), json.getString("code"))
    require(details.host.isNotBlank() && details.port in 1..65535) { "Missing receiver address" }
    require(details.fingerprint.matches(Regex("[0-9a-f]{64}"))) { "Certificate fingerprint must be 64 lowercase hex digits" }
    require(details.code.isNotBlank()) { "Missing pairing code" }
    return details
}
