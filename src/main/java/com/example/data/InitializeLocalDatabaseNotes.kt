package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadNoteEntity

class InitializeLocalDatabaseNotes(private val db: AppDatabase) {
    suspend fun execute() {
        val count = db.leadNoteDao().getNoteCount()
        // Only an empty notes table is seeded from the in-memory defaults.
        if (count == 0) {
            // Seed initial notes
            val initial = RealEstateRepository._leadNotes.value
            db.leadNoteDao().insertNotes(initial.map { LeadNoteEntity.fromModel(it) })
        }
        // Suspends indefinitely, pushing every notes emission into the repository.
        db.leadNoteDao().getAllNotes().collect(LeadNoteCollector)
    }
}
