/*
 * Lists four message audiences, from one client to every active CRM client, each with a display
 * label.
 */
package com.example.ui.screens

enum class AudienceMode(val label: String) {
    INDIVIDUAL("Individual Client"),
    NEIGHBORHOOD_SEGMENT("Neighborhood Match"),
    HIGH_BUDGET_SEGMENT("High-Budget Buyers ($2M+)"),
    ALL_LEADS("All Active CRM Clients")
}
