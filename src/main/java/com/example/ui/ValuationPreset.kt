/*
 * Describes a titled valuation example mirroring the form's property fields, without the combined
 * address or detection flag; it has no defaults, so every field must be given.
 */
package com.example.ui

data class ValuationPreset(
    val title: String,
    val subtitle: String,
    val address: String,
    val city: String,
    val state: String,
    val zip: String,
    val beds: String,
    val baths: String,
    val sqft: String,
    val lotSizeSqft: String,
    val propertyType: String,
    val yearBuilt: String,
    val condition: String,
    val amenities: List<String>
)
