package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadNoteEntity
import com.example.model.LeadNote

class UpdateLeadNoteInsert(private val db: AppDatabase, private val updatedNote: LeadNote) {
    suspend fun execute() {
        // Stores the full note; a failure reaches the caller.
        db.leadNoteDao().insertNote(LeadNoteEntity.fromModel(updatedNote))
    }
}
