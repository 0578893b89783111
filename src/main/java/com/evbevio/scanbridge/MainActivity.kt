package com.evbevio.scanbridge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Entry activity, whose whole interface is the ScanbridgeApp composable.
 */
class MainActivity: ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { ScanbridgeApp() } } }
