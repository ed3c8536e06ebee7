/*
 * One month of market statistics, one row of a twelve-month trend series.
 */
package com.example.ui.components

data class MarketTrendMonth(
    val monthName: String,
    val medianPrice: Double,
    val pricePerSqft: Double,
    val closedUnits: Int,
    val daysOnMarket: Int,
    val listToSaleRatioPercent: Double,
    val inventoryMonths: Double
)
