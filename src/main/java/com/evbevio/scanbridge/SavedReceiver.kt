package com.evbevio.scanbridge

/**
 * A paired Windows receiver: its address and pinned certificate, and the token it issued.
 */
data class SavedReceiver(val host: String, val port: Int, val fingerprint: String, val token: String)
