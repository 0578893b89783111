// Stand-in for ML Kit's Latin text recognizer options: the stand-in recognizer has one setting.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
