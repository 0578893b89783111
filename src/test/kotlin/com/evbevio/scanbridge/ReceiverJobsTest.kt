package com.evbevio.scanbridge

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evbevio.scanbridge.stubs.WindowsReceiver
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class ReceiverJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()
    private var receiver: WindowsReceiver? = null

    @After fun stop() {
        receiver?.close()
        System.clearProperty(GmsBarcodeScanning.QR_FILE_SETTING)
        System.clearProperty(GmsDocumentScanning.PAGES_SETTING)
    }

    private fun startReceiver(approve: Boolean = true, invoiceCapable: Boolean = true): WindowsReceiver {
        val qr = temp.newFile()
        System.setProperty(GmsBarcodeScanning.QR_FILE_SETTING, qr.path)
        return WindowsReceiver(temp.newFolder(), qr, approve, invoiceCapable).also { receiver = it }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun pair() {
        compose.onNodeWithText("Pair via QR").performClick()
        waitForText("Paired with Windows PC at 127.0.0.1")
    }

    @Test
    fun pairViaQrSurvivesRestart() {
        val receiver = startReceiver()
        pair()
        compose.onNodeWithText("Windows paired: 127.0.0.1:${receiver.port}").assertExists()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Windows paired: 127.0.0.1:${receiver.port}").assertExists()
    }
}
