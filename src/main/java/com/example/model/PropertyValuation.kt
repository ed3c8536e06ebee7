/*
 * Builds a 29-point quarterly value history and forecast, from Q1 2021 through Q1 2028, which
 * PropertyValuation uses as the default for historicalTrends. Each point scales one base value by
 * a fixed per-quarter multiplier and truncates the result to whole thousands. From that value it
 * derives lower and upper bands, price per square foot, and year-over-year change. Quarters after
 * Q3 2026 are flagged as forecasts. Because the default argument reads earlier constructor
 * parameters, the trend follows the estimatedValue and sqft passed at construction.
 */
package com.example.model

/**
 * Compile quarterly appreciation history points (2021 Q1 through 2028 Q1).
 * Set [isForecast] to true for future quarters (2026 Q4 onwards).
 */
fun generateDefaultTrendPoints(
    estimatedValue: Double,
    pricePerSqft: Double,
    appreciationRate: Double,
    sqft: Int
): List<ValuationTrendPoint> {
    // Per-quarter multipliers applied to the base value
    val quarterlyConfigs = listOf(
        Triple(2021, 1, 0.720),
        Triple(2021, 2, 0.740),
        Triple(2021, 3, 0.770),
        Triple(2021, 4, 0.790),
        Triple(2022, 1, 0.830),
        Triple(2022, 2, 0.860),
        Triple(2022, 3, 0.850),
        Triple(2022, 4, 0.840),
        Triple(2023, 1, 0.860),
        Triple(2023, 2, 0.890),
        Triple(2023, 3, 0.910),
        Triple(2023, 4, 0.930),
        Triple(2024, 1, 0.940),
        Triple(2024, 2, 0.960),
        Triple(2024, 3, 0.970),
        Triple(2024, 4, 0.980),
        Triple(2025, 1, 0.990),
        Triple(2025, 2, 1.000),
        Triple(2025, 3, 1.020),
        Triple(2025, 4, 1.040),
        Triple(2026, 1, 1.050),
        Triple(2026, 2, 1.070),
        Triple(2026, 3, 1.000),  // Current Baseline quarter (Q3 2026)
        Triple(2026, 4, 1.018),  // Forecast Q4 2026 (+1.8% projected growth)
        Triple(2027, 1, 1.034),  // Forecast Q1 2027
        Triple(2027, 2, 1.052),  // Forecast Q2 2027
        Triple(2027, 3, 1.068),  // Forecast Q3 2027
        Triple(2027, 4, 1.085),  // Forecast Q4 2027
        Triple(2028, 1, 1.102)   // Forecast Q1 2028
    )

    // Any non-positive estimate, including zero, falls back to 1,500,000 so every quarter still
    // gets a value.
    val baseValue = if (estimatedValue > 0) estimatedValue else 1_500_000.0
    // A zero or negative footage falls back to 2800, keeping the per-square-foot division below
    // positive.
    val baseSqft = if (sqft > 0) sqft else 2800

    return quarterlyConfigs.mapIndexed { index, triple ->
        val year = triple.first
        val quarter = triple.second
        val multiplier = triple.third
        
        // Q3 2026 itself counts as history, so only the last six points are forecasts.
        val isForecast = year > 2026 || (year == 2026 && quarter > 3)
        
        // Dividing by 1000, truncating with toInt and multiplying back drops the hundreds. For
        // example, 1,234,567 × 0.72 = 888,888.24 becomes 888,000, and Double.toInt clamps at
        // Int.MAX_VALUE for huge values.
        val projectedValue = (baseValue * multiplier / 1000.0).toInt() * 1000.0
        
        // Band values at 94% and 106% of the quarter's multiplier
        val conservativeVal = (baseValue * (multiplier * 0.94) / 1000.0).toInt() * 1000.0
        // Bands scale the rounded-down base by 0.94 and 1.06 of the multiplier. For example,
        // 1,500,000 × 0.72 × 0.94 = 1,015,200, which truncates to 1,015,000.
        val optimisticVal = (baseValue * (multiplier * 1.06) / 1000.0).toInt() * 1000.0
        
        // The figure is truncated to one decimal. For example, 1,500,000 / 2800 = 535.714…, which
        // gives 5357 after ×10 and toInt, then 535.7.
        val ppsqft = if (baseSqft > 0) ((projectedValue / baseSqft * 10.0).toInt() / 10.0) else pricePerSqft
        
        // YoY appreciation calculation versus value exactly 4 quarters ago
        val yoyGrowth = if (index >= 4) {
            // The comparison uses the unrounded earlier value (multiplier × base) against the
            // rounded current one. For example, Q1 2022 at base 1,500,000 compares 1,245,000 with
            // 1,080,000, giving 15.27…%, stored as 15.2.
            val fourQuartersAgoMult = quarterlyConfigs[index - 4].third
            val fourQuartersAgoValue = fourQuartersAgoMult * baseValue
            // Negative changes truncate toward zero. Q3 2026 versus Q3 2025 gives −1.96%, which
            // becomes −19 tenths, stored as −1.9.
            if (fourQuartersAgoValue > 0) {
                (((projectedValue - fourQuartersAgoValue) / fourQuartersAgoValue) * 1000.0).toInt() / 10.0
            } else {
                appreciationRate
            }
        } else {
            // The first four quarters have no point four quarters back, so they report the
            // appreciation rate passed in unchanged.
            appreciationRate
        }

        // Period labels read like "Q3 2026".
        ValuationTrendPoint(
            period = "Q$quarter $year",
            year = year,
            quarter = quarter,
            propertyValue = projectedValue,
            conservativeFloor = conservativeVal,
            optimisticCeiling = optimisticVal,
            pricePerSqft = ppsqft,
            isForecast = isForecast,
            changePercentYoY = yoyGrowth
        )
    }
}


/**
 * historicalTrends and createdAt defaults are evaluated once at construction. A copy() that
 * changes estimatedValue or sqft therefore keeps the old trend list unless a new one is passed
 * explicitly. lowRange and highRange do not feed the generated bands.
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
