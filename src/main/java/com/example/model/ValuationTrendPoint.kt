/*
 * One quarterly valuation with a floor-to-ceiling range; isForecast defaults to false and
 * changePercentYoY to 0.0.
 */
package com.example.model

data class ValuationTrendPoint(
    val period: String,
    val year: Int,
    val quarter: Int,
    val propertyValue: Double,
    val conservativeFloor: Double,
    val optimisticCeiling: Double,
    val pricePerSqft: Double,
    val isForecast: Boolean = false,
    val changePercentYoY: Double = 0.0
)
