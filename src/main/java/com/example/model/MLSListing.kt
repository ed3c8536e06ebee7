/*
 * Holds one property listing as an immutable data class, with a price per square foot derived from
 * list price and area when the caller does not pass one.
 */
package com.example.model

/**
 * The default pricePerSqft divides by sqft raised to at least 1, so zero or negative sqft avoids
 * division by zero; for example, 300000 over 0 sqft gives 300000.0.
 */
data class MLSListing(
    val mlsId: String,
    val address: String,
    val city: String,
    val state: String,
    val zipCode: String,
    val listPrice: Double,
    val originalPrice: Double,
    val beds: Int,
    val baths: Double,
    val sqft: Int,
    val lotSizeSqft: Int,
    val propertyType: String,
    val status: ListingStatus,
    val daysOnMarket: Int,
    val listingAgent: String,
    val listingOffice: String,
    val photoUrl: String,
    val hoaMonthly: Double,
    val propertyTaxYearly: Double,
    val schoolRating: Int,
    val keyFeatures: List<String>,
    val description: String,
    val pricePerSqft: Double = listPrice / sqft.coerceAtLeast(1)
)
