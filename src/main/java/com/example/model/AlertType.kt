/*
 * Alert categories, each carrying a display label that differs from its constant name.
 */
package com.example.model

enum class AlertType(val label: String) {
    PRICE_DROP("MLS Price Drop"),
    NEW_LEAD("Inbound Lead"),
    CLOSING_MILESTONE("Escrow Milestone"),
    OFFER_UPDATE("Offer Countered"),
    MARKET_TREND("Market Trend Shift")
}
