/*
 * Runs pairing on the IO dispatcher, then saves and publishes the receiver. Any Exception becomes
 * a status message, and the finally block resets busy.
 */
package com.evbevio.scanbridge

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runPairing(
    store: PairingStore,
    pairing: PairingDetails,
    activity: Activity,
    status: MutableState<String>,
    connected: MutableState<SavedReceiver?>,
    busy: MutableState<Boolean>,
) {
    try {
        val receiver = withContext(Dispatchers.IO) {
            pairWithReceiver(pairing, store, activity, status)
        }
        // Saving and the connected update happen only after pairing returns, so a pairing that
        // throws stores nothing.
        store.save(receiver)
        connected.value = receiver
        status.value = "Paired with Windows PC at ${receiver.host}"
    } catch (exc: Exception) {
        status.value = "Pairing failed: ${exc.message}"
    } finally {
        busy.value = false
    }
}
