package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity

/**
 * Seeds DB on startup if empty, and continuously syncs DB → StateFlow.
 */
class InitializeLocalDatabaseLeads(private val db: AppDatabase) {
    suspend fun execute() {
        val count = db.leadDao().getLeadCount()
        // Seeding only runs on an empty table; syncing follows either way.
        if (count == 0) {
            // Seed initial data
            val initial = RealEstateRepository._leads.value
            db.leadDao().insertLeads(initial.map { LeadEntity.fromModel(it) })
        }
        // collect never returns while the flow stays open, so this call suspends for as
        // long as the caller's scope lives.
        db.leadDao().getAllLeads().collect(RealEstateRepositoryLeadsCollector)
    }
}
