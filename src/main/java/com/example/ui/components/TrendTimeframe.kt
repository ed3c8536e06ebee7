/*
 * Timeframe options, each with a point count. Only MAX_FORECAST asks for forecast points.
 */
package com.example.ui.components

enum class TrendTimeframe(val label: String, val count: Int, val includeForecast: Boolean) {
    ONE_YEAR("1 Year", 4, false),
    THREE_YEARS("3 Years", 12, false),
    FIVE_YEARS("5 Years", 20, false),
    MAX_FORECAST("All + Forecast", 29, true)
}
