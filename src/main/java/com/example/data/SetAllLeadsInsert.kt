package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.model.Lead

/**
 * Persist a list of leads.
 */
class SetAllLeadsInsert(private val db: AppDatabase, private val updatedLeads: List<Lead>) {
    suspend fun execute() {
        // Failures are swallowed, so the in-memory leads can differ from the database.
        try { db.leadDao().insertLeads(updatedLeads.map { LeadEntity.fromModel(it) }) } catch (e: Exception) {}
    }
}
