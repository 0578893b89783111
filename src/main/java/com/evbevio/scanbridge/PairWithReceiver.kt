/*
 * Pairs this phone with a receiver through LocalClient and returns the SavedReceiver that pair
 * yields.
 */
package com.evbevio.scanbridge

import android.app.Activity
import android.os.Build
import androidx.compose.runtime.MutableState

fun pairWithReceiver(
    pairing: PairingDetails,
    store: PairingStore,
    activity: Activity,
    status: MutableState<String>,
): SavedReceiver {
    // The label is cut to 70 characters, so a 90-character name keeps only its first 70.
    val device = "${Build.MANUFACTURER} ${Build.MODEL}".take(70)
    return LocalClient(pairing.host, pairing.port, pairing.fingerprint)
        .pair(pairing, store.deviceId, device) { message ->
            activity.runOnUiThread { status.value = message }
        }
}
