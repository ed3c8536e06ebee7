/*
 * Immutable value holder for lead defaults and two boolean sync switches.
 */
package com.example.model

/**
 * Every property has a default, so the no-argument constructor is valid and copy() can change
 * single fields.
 */
data class ContactSyncSettings(
    val defaultStage: LeadStage = LeadStage.NEW_INQUIRY,
    val defaultTemperature: LeadTemperature = LeadTemperature.WARM,
    val defaultNeighborhood: String = "Bellevue / Downtown",
    val defaultBudgetMin: Double = 750_000.0,
    val defaultBudgetMax: Double = 1_450_000.0,
    val autoTagNote: Boolean = true,
    val updateExistingLeads: Boolean = false
)
