package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadNoteEntity
import com.example.model.LeadNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inserts on the IO dispatcher; any exception is caught here, so the caller cannot tell whether it
 * was saved.
 */
suspend fun addLeadNote(db: AppDatabase, note: LeadNote) {
    withContext(Dispatchers.IO) {
        try {
            db.leadNoteDao().insertNote(LeadNoteEntity.fromModel(note))
        } catch (e: Exception) {}
    }
}
