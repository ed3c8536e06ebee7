/*
 * Converts between the Room row stored in the "leads" table and the Lead domain model. Stage and
 * temperature are kept as enum-name strings, so fromModel writes each enum's name and toModel
 * parses it back. Every other field is copied across unchanged in both directions.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.model.LeadTemperature

/**
 * The String id is the primary key. When lastContactTimestamp is omitted, its default clock value
 * is taken at the moment the entity is constructed, not when the row is written.
 */
@Entity(tableName = "leads")
data class LeadEntity(
    @PrimaryKey
    val id: String,
    val fullName: String,
    val email: String,
    val phone: String,
    val stage: String,
    val temperature: String,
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
) {
    /**
     * Only stage and temperature need conversion. Each is parsed on its own, so a bad stage does
     * not affect how temperature is read.
     */
    fun toModel(): Lead {
        // Unknown stored enum names fall back to defaults
        val parsedStage = try {
            // valueOf matches the exact, case-sensitive constant name, so a stored "new_inquiry"
            // throws and falls through to the catch.
            LeadStage.valueOf(stage)
        } catch (e: Exception) {
            LeadStage.NEW_INQUIRY
        }
        val parsedTemp = try {
            LeadTemperature.valueOf(temperature)
        } catch (e: Exception) {
            // Any temperature name that fails to parse is read back as WARM rather than failing
            // the whole row.
            LeadTemperature.WARM
        }
        return Lead(
            id = id,
            fullName = fullName,
            email = email,
            phone = phone,
            stage = parsedStage,
            temperature = parsedTemp,
            budgetMin = budgetMin,
            budgetMax = budgetMax,
            targetNeighborhood = targetNeighborhood,
            preApproved = preApproved,
            preApprovalLender = preApprovalLender,
            preApprovalAmount = preApprovalAmount,
            assignedAgent = assignedAgent,
            notes = notes,
            interestedMlsId = interestedMlsId,
            lastContactTimestamp = lastContactTimestamp,
            isSyncedFromContacts = isSyncedFromContacts,
            sourceContactId = sourceContactId
        )
    }

    companion object {
        /**
         * Writing enum .name produces exactly the strings valueOf accepts, so a lead saved here
         * round-trips without hitting either fallback.
         */
        fun fromModel(model: Lead): LeadEntity = LeadEntity(
            id = model.id,
            fullName = model.fullName,
            email = model.email,
            phone = model.phone,
            stage = model.stage.name,
            temperature = model.temperature.name,
            budgetMin = model.budgetMin,
            budgetMax = model.budgetMax,
            targetNeighborhood = model.targetNeighborhood,
            preApproved = model.preApproved,
            preApprovalLender = model.preApprovalLender,
            preApprovalAmount = model.preApprovalAmount,
            assignedAgent = model.assignedAgent,
            notes = model.notes,
            interestedMlsId = model.interestedMlsId,
            lastContactTimestamp = model.lastContactTimestamp,
            isSyncedFromContacts = model.isSyncedFromContacts,
            sourceContactId = model.sourceContactId
        )
    }
}
