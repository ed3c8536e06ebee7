/*
 * Updates one lead's stage in the database by id, recording the time the caller supplies.
 */
package com.example.data

import com.example.data.local.AppDatabase
import com.example.model.LeadStage

class UpdateLeadStageUpdate(private val db: AppDatabase, private val leadId: String, private val newStage: LeadStage, private val now: Long) {
    suspend fun execute() {
        // The stage is stored by its enum name, so renaming a LeadStage constant changes what gets
        // written.
        db.leadDao().updateLeadStage(leadId, newStage.name, now)
    }
}
