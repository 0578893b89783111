/*
 * Launches MainActivity under Robolectric with a Compose test rule and checks that the first
 * screen shows the title, the unpaired notice, zero counts, the Scan action and an empty transfer
 * list.
 */
package com.evbevio.scanbridge

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsMainScreen() {
        listOf("AJSD ScanBridge", "No Windows PC paired", "Pending: 0  ·  Saved: 0", "Scan", "Transfers (0)", "No scans yet")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }
}
