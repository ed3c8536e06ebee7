/*
 * Lists document kinds, each pairing a full title with a short code.
 */
package com.example.model

/**
 * shortCode is a compact identifier that is unique among the five entries, unlike the longer
 * title.
 */
enum class DocumentType(val title: String, val shortCode: String) {
    PURCHASE_AGREEMENT("Residential Purchase Agreement", "RPA-2026"),
    CMA_REPORT("Comparative Market Analysis (CMA)", "CMA-REP"),
    PROPERTY_DISCLOSURE("Seller's Property Disclosure Addendum", "SPDA-04"),
    ESCROW_CLOSING_CHECKLIST("Escrow & Closing Instructions Checklist", "ESC-LST"),
    REPRESENTATION_AGREEMENT("Exclusive Buyer/Broker Agreement", "EBBA-01")
}
