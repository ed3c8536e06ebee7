/*
 * Gives Room access to the lead_notes table. Read queries return Flows that emit again whenever
 * the table changes, with newest notes first. Writes and the count run as one-shot suspend calls.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LeadNoteDao {
    @Query("SELECT * FROM lead_notes WHERE leadId = :leadId ORDER BY timestamp DESC")
    fun getNotesForLead(leadId: String): Flow<List<LeadNoteEntity>>

    @Query("SELECT * FROM lead_notes ORDER BY timestamp DESC")
    fun getAllNotes(): Flow<List<LeadNoteEntity>>

    /**
     * The count is read once per call and does not update when notes change.
     */
    @Query("SELECT count(*) FROM lead_notes")
    suspend fun getNoteCount(): Int

    /**
     * With REPLACE, an insert that clashes with an existing row overwrites it instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotes(notes: List<LeadNoteEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNote(note: LeadNoteEntity)

    /**
     * An id that matches no row deletes nothing, and no error is raised.
     */
    @Query("DELETE FROM lead_notes WHERE id = :id")
    suspend fun deleteNote(id: String)
}
