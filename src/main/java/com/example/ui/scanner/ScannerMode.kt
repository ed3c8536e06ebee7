/*
 * Enumerates the two scanner modes, each paired with a display title.
 */
package com.example.ui.scanner

enum class ScannerMode(val title: String) {
    DOCUMENT("Physical Document"),
    PROPERTY_SIGN_QR("Property Sign QR")
}
