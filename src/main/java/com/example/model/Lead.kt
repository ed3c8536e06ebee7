/*
 * Immutable record of one prospective buyer: pipeline stage, temperature, budget range,
 * pre-approval details and optional links to a listing and a source contact.
 */
package com.example.model

/**
 * The default lastContactTimestamp is taken at construction; copy() keeps the old value unless one
 * is passed.
 */
data class Lead(
    val id: String,
    val fullName: String,
    val email: String,
    val phone: String,
    val stage: LeadStage,
    val temperature: LeadTemperature,
    val budgetMin: Double,
    val budgetMax: Double,
    val targetNeighborhood: String,
    val preApproved: Boolean,
    val preApprovalLender: String,
    val preApprovalAmount: Double,
    val assignedAgent: String,
    val notes: String,
    val interestedMlsId: String? = null,
    val lastContactTimestamp: Long = System.currentTimeMillis(),
    val isSyncedFromContacts: Boolean = false,
    val sourceContactId: String? = null
)
