/*
 * Persists one paired receiver and a per-install device ID in the private "pairing" preferences.
 * Save writes synchronously and throws if the write fails. Load yields null unless host,
 * fingerprint and token are all stored. Remove drops the receiver but keeps the device ID.
 */
package com.evbevio.scanbridge

import android.app.Activity
import android.content.Context
import java.util.UUID

/**
 * Keeps the paired receiver and this install's device ID in the app's private preferences.
 */
class PairingStore(activity: Activity) {
    private val preferences = activity.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /**
     * The ID is made on first read and stored with apply, so later reads return the same ID.
     */
    val deviceId: String
        get() = preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }

    fun load(): SavedReceiver? {
        val host = preferences.getString("host", null) ?: return null
        // A missing port reads as 0.
        return SavedReceiver(
            host,
            preferences.getInt("port", 0),
            preferences.getString("fingerprint", null) ?: return null,
            preferences.getString("token", null) ?: return null,
        )
    }

    fun save(receiver: SavedReceiver) {
        // commit blocks and reports whether the write succeeded, so a failed write throws
        // IllegalStateException.
        check(
            preferences.edit()
                .putString("host", receiver.host)
                .putInt("port", receiver.port)
                .putString("fingerprint", receiver.fingerprint)
                .putString("token", receiver.token)
                .commit()
        ) { "Cannot store the pairing" }
    }

    fun remove() {
        preferences.edit().remove("host").remove("port").remove("fingerprint").remove("token").apply()
    }
}
