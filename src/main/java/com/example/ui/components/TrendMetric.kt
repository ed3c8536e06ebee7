/*
 * Display labels for the three metrics a value trend can show.
 */
package com.example.ui.components

enum class TrendMetric(val label: String) {
    PROPERTY_VALUE("Market Value ($)"),
    PRICE_PER_SQFT("Price / Sq Ft ($)"),
    YOY_GROWTH("YoY Growth (%)")
}
