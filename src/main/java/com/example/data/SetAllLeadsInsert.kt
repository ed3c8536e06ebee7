package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.model.Lead

/**
 * Persist a list of leads.
 */
class SetAllLeadsInsert(private val db: AppDatabase, private val updatedLeads: List<Lead>) {
    suspend fun execute() {
        // A failure reaches the caller.
        db.leadDao().insertLeads(updatedLeads.map { LeadEntity.fromModel(it) })
    }
}
