package com.example.data

import com.example.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; an exception reaches the caller.
 */
suspend fun deleteLead(db: AppDatabase, leadId: String) {
    withContext(Dispatchers.IO) {
        db.leadDao().deleteLead(leadId)
    }
}
