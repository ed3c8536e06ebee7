package com.example.model

/**
 * Constructed without the trailing fields, the instance gets fixed placeholder market details, and
 * historicalTrends is computed from estimatedValue, pricePerSqft, appreciation12MoForecastPercent
 * and sqft. Those must appear earlier in the list, since a Kotlin default argument can only read
 * parameters declared before it. createdAt defaults to construction time, so copy() keeps it
 * unless overridden.
 */
data class PropertyValuation(
    val id: String,
    val address: String,
    val city: String,
    val state: String,
    val zipCode: String,
    val propertyType: String,
    val beds: Int,
    val baths: Double,
    val sqft: Int,
    val yearBuilt: Int,
    val condition: String,
    val estimatedValue: Double,
    val lowRange: Double,
    val highRange: Double,
    val confidencePercent: Int,
    val pricePerSqft: Double,
    val capRatePercent: Double,
    val estimatedMonthlyRent: Double,
    val appreciation12MoForecastPercent: Double,
    val marketHeatIndex: String,
    val daysOnMarketEstimate: Int,
    val inventoryVelocity: String,
    val mortgageRateSensitivity: String,
    val aiRationale: String,
    val comps: List<ComparableSale>,
    val createdAt: Long = System.currentTimeMillis(),
    val schoolRating: String = "9/10 Top-Rated Catchment",
    val walkScore: Int = 76,
    val cashBuyerRatio: Int = 38,
    val lotSizeSqft: Int = 8500,
    val keyAmenities: List<String> = emptyList(),
    val topValueDrivers: List<String> = listOf(
        "Strong local school district ranking",
        "Low inventory in micro-neighborhood",
        "High quality architectural condition"
    ),
    val renovationRoiOpportunities: List<String> = listOf(
        "Modern primary bathroom remodel (+4-6% equity)",
        "Smart climate & solar EV integration (+2-3% equity)"
    ),
    val microMarketHeadline: String = "High absorption, low inventory submarket",
    val historicalTrends: List<ValuationTrendPoint> = generateDefaultTrendPoints(
        estimatedValue, pricePerSqft, appreciation12MoForecastPercent, sqft
    )
)
