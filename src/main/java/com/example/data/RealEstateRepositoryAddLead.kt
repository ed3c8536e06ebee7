package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.model.Lead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; any exception from the insert is caught, so callers never see a
 * failure.
 */
suspend fun addLead(db: AppDatabase, lead: Lead) {
    withContext(Dispatchers.IO) {
        try {
            db.leadDao().insertLead(LeadEntity.fromModel(lead))
        } catch (e: Exception) {}
    }
}
