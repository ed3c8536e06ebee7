/*
 * Immutable record of one property's address, size, type, age, condition and amenities.
 */
package com.example.data

/**
 * Numeric-looking fields such as beds and sqft stay strings; the data class gives value equality
 * and copy().
 */
data class ParsedPropertySpecs(
    val street: String,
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
