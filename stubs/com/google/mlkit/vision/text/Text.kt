// Stand-in for ML Kit's recognized Text tree (blocks, lines, elements), filled by the text
// recognition stand-in from tesseract's output.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?, val confidence: Float)
}
