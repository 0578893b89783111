// Stand-in for ML Kit's Barcode: the QR scanner stand-in fills in the raw text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
