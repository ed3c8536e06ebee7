/*
 * Writes a whole list of leads to the lead table in one DAO call on the IO dispatcher.
 */
package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.model.Lead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun batchSyncLeads(db: AppDatabase, updatedLeads: List<Lead>) {
    withContext(Dispatchers.IO) {
        // An empty list still reaches insertLeads.
        db.leadDao().insertLeads(updatedLeads.map { LeadEntity.fromModel(it) })
    }
}
