/*
 * Display labels for the three metrics a dashboard chart can plot.
 */
package com.example.ui.components

enum class DashboardChartMetric(val label: String) {
    PRICE("Median Price ($)"),
    PRICE_PER_SQFT("Price / Sq Ft ($/SF)"),
    RATIO("List-to-Sale (%)")
}
