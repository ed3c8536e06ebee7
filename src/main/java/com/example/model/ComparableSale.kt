/*
 * Holds one sold comparable; pricePerSqft is derived from soldPrice and sqft unless passed.
 */
package com.example.model

/**
 * Example: 300000 over 1400 sqft truncates to 214.2.
 */
data class ComparableSale(
    val mlsId: String,
    val address: String,
    val soldPrice: Double,
    val sqft: Int,
    val beds: Int,
    val baths: Double,
    val daysOnMarket: Int,
    val distanceMiles: Double,
    val soldDate: String,
    val priceDiffPercent: Double,
    // Price per square foot, truncated to one decimal place
    val pricePerSqft: Double = if (sqft > 0) ((soldPrice / sqft * 10.0).toInt() / 10.0) else 0.0,
    val similarityScore: Int = 94
)
