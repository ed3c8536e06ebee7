/*
 * Three-level buyer urgency rating, each carrying a display label.
 */
package com.example.model

enum class LeadTemperature(val label: String) {
    HOT("Hot Lead"),
    WARM("Warm Lead"),
    COLD("Cold Lead")
}
