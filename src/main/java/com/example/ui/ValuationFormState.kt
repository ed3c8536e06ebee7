/*
 * Holds the valuation form's inputs as immutable text fields, with defaults that prefill one
 * sample listing.
 */
package com.example.ui

/**
 * fullAddressInput repeats the split address fields as one string, but nothing here keeps the two
 * in step.
 */
data class ValuationFormState(
    val address: String = "100 Sample Way",
    val city: String = "Bellevue",
    val state: String = "WA",
    val zip: String = "98004",
    val beds: String = "4",
    val baths: String = "3.5",
    val sqft: String = "3450",
    val lotSizeSqft: String = "9800",
    val propertyType: String = "Single Family Home",
    val yearBuilt: String = "2021",
    val condition: String = "Luxury Renovated",
    val amenities: List<String> = listOf("Chef's Kitchen", "Wine Cellar", "Bellevue High Catchment", "Smart Home"),
    val fullAddressInput: String = "100 Sample Way, Bellevue, WA 98004",
    val isAutoDetecting: Boolean = false
)
