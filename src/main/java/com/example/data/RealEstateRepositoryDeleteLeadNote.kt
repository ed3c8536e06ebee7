package com.example.data

import com.example.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same pattern as deleteLead: IO dispatcher, an exception reaches the caller.
 */
suspend fun deleteLeadNote(db: AppDatabase, noteId: String) {
    withContext(Dispatchers.IO) {
        db.leadNoteDao().deleteNote(noteId)
    }
}
