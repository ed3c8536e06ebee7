package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadNoteEntity
import com.example.model.LeadNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inserts on the IO dispatcher; an exception reaches the caller.
 */
suspend fun addLeadNote(db: AppDatabase, note: LeadNote) {
    withContext(Dispatchers.IO) {
        db.leadNoteDao().insertNote(LeadNoteEntity.fromModel(note))
    }
}
