/*
 * Lists email template categories with display labels; ALL sits alongside five specific
 * categories.
 */
package com.example.model

enum class EmailTemplateCategory(val label: String) {
    ALL("All Templates"),
    INITIAL_OUTREACH("Initial Outreach"),
    SHOWINGS_TOURS("Showings & Tours"),
    MLS_ALERTS("MLS & Price Alerts"),
    OFFERS_CONTRACTS("Offers & Contracts"),
    NURTURE_REENGAGE("Nurture & Check-in")
}
