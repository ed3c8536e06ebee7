package com.example.data

import com.example.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; exceptions are caught, so callers get no failure signal.
 */
suspend fun deleteLead(db: AppDatabase, leadId: String) {
    withContext(Dispatchers.IO) {
        try {
            db.leadDao().deleteLead(leadId)
        } catch (e: Exception) {}
    }
}
