package com.evbevio.scanbridge

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import java.io.File
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until some node matches (OCR, rendering and transfers run off the main thread). */
fun AppRule.waitForNode(matcher: SemanticsMatcher) = waitUntil(90_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForText(text: String) = waitForNode(hasText(text, substring = true))

/** The scanner stand-in captures these pages when the user taps Scan and store document. */
fun AppRule.scan(vararg pages: File) {
    System.setProperty(GmsDocumentScanning.PAGES_SETTING, pages.joinToString(File.pathSeparator))
    onNodeWithText("Scan and store document").performClick()
}

fun AppRule.inDialog(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasAnyAncestor(isDialog()))

fun AppRule.clickFirst(text: String) = onAllNodesWithText(text)[0].performClick()

fun AppRule.scanFolders(): List<File> = File(activity.filesDir, "scans").listFiles().orEmpty().filter { it.isDirectory }

/**
 * Opens a value editor, types the value and saves. The editor's focused text field keeps Compose
 * busy, so the clock is driven by hand meanwhile.
 */
fun AppRule.editValue(button: String, value: String) {
    mainClock.autoAdvance = false
    clickFirst(button)
    repeat(20) { mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
    onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(value)
    onNodeWithText("Save").performClick()
    mainClock.autoAdvance = true
}
