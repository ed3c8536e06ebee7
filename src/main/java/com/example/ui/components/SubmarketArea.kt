/*
 * Submarkets, each with a display name and the base median price and price per square foot that
 * monthly trends scale seasonally.
 */
package com.example.ui.components

enum class SubmarketArea(
    val displayName: String, 
    val basePrice: Double, 
    val basePricePerSqft: Double
) {
    BELLEVUE("Bellevue / Eastside", 1580000.0, 724.0),
    SEATTLE("Seattle Metro", 895000.0, 618.0),
    KIRKLAND("Kirkland Waterfront", 1320000.0, 685.0),
    REDMOND("Redmond Tech Corridor", 1240000.0, 660.0)
}
