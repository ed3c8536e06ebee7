package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.model.Lead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; an exception from the insert reaches the caller.
 */
suspend fun addLead(db: AppDatabase, lead: Lead) {
    withContext(Dispatchers.IO) {
        db.leadDao().insertLead(LeadEntity.fromModel(lead))
    }
}
