/*
 * Buyer pipeline stages, each with a display label and a short name that falls back to the label.
 */
package com.example.model

enum class LeadStage(val label: String, val shortName: String = label) {
    NEW_INQUIRY("New Lead", "New"),
    CONTACTED("Qualified", "Qualified"),
    VIEWING_SCHEDULED("Tour Scheduled", "Tour"),
    OFFER_SUBMITTED("Offer Made", "Offer"),
    UNDER_CONTRACT("Under Contract", "Contract"),
    CLOSED("Closed Won", "Closed"),
    NURTURE("Nurture", "Nurture")
}
