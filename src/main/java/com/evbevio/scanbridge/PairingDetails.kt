package com.evbevio.scanbridge

/**
 * What the Windows receiver's pairing QR carries.
 */
data class PairingDetails(val host: String, val port: Int, val fingerprint: String, val code: String)
