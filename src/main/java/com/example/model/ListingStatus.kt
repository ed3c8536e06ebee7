/*
 * Market states of a listing, each with its display label.
 */
package com.example.model

enum class ListingStatus(val label: String) {
    ACTIVE("Active"),
    PENDING("Pending"),
    CONTINGENT("Contingent"),
    PRICE_DROP("Price Drop"),
    CLOSED("Closed")
}
