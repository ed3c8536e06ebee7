package com.example.data

import com.example.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same pattern as deleteLead: IO dispatcher, any exception caught without reporting.
 */
suspend fun deleteLeadNote(db: AppDatabase, noteId: String) {
    withContext(Dispatchers.IO) {
        try {
            db.leadNoteDao().deleteNote(noteId)
        } catch (e: Exception) {}
    }
}
