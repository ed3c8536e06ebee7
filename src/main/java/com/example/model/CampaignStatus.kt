/*
 * Campaign lifecycle states with display labels, where SENT shows as "Dispatched".
 */
package com.example.model

enum class CampaignStatus(val label: String) {
    DRAFT("Draft"),
    SCHEDULED("Scheduled"),
    SENT("Dispatched"),
    CANCELLED("Cancelled")
}
