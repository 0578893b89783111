// Stand-in for ML Kit's QR code scanner (the camera): yields the text of the QR that the Windows
// receiver stand-in shows, read from the file that the setting scanbridge.qr.file names. With no
// such QR the scan fails.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.File

object GmsBarcodeScanning {
    const val QR_FILE_SETTING = "scanbridge.qr.file"

    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val file = System.getProperty(GmsBarcodeScanning.QR_FILE_SETTING)?.let(::File)
        val text = file?.takeIf { it.isFile }?.readText()?.trim()
        return if (text.isNullOrEmpty()) Tasks.forException(IllegalStateException("No QR code in view"))
        else Tasks.forResult(Barcode(text))
    }
}
