package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.LeadNoteEntity
import com.example.model.LeadNote

class ToggleTaskCompletionInsert(private val db: AppDatabase, private val updatedNote: LeadNote) {
    suspend fun execute() {
        // Writes the whole note; a failure reaches the caller.
        db.leadNoteDao().insertNote(LeadNoteEntity.fromModel(updatedNote))
    }
}
