/*
 * Two chart rendering choices, each with the label shown to users.
 */
package com.example.ui.components

enum class VisualizationEngine(val label: String) {
    RECHARTS_WEB("Recharts (Web Engine)"),
    NATIVE_CANVAS("Studio Native Canvas")
}
