/*
 * Immutable record of one contact, with its CRM link state, a selection flag, and its own lead
 * stage and temperature.
 */
package com.example.model

/**
 * Only company and existingLeadId may be null.
 */
data class DeviceContact(
    val id: String,
    val name: String,
    val phone: String,
    val email: String,
    val company: String? = null,
    val isAlreadyInCrm: Boolean = false,
    val existingLeadId: String? = null,
    val isSelected: Boolean = false,
    val leadStageOverride: LeadStage = LeadStage.NEW_INQUIRY,
    val leadTempOverride: LeadTemperature = LeadTemperature.WARM
)
