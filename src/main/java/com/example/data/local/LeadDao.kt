/*
 * Room DAO for the crm_leads table: a Flow of all leads sorted by most recent contact, plus
 * suspend lookups, upserts, deletes, stage updates and a count.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LeadDao {
    @Query("SELECT * FROM crm_leads ORDER BY lastContactTimestamp DESC")
    fun getAllLeads(): Flow<List<LeadEntity>>

    @Query("SELECT * FROM crm_leads WHERE id = :id LIMIT 1")
    suspend fun getLeadById(id: String): LeadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLead(lead: LeadEntity)

    /**
     * With REPLACE, an incoming lead whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLeads(leads: List<LeadEntity>)

    @Query("DELETE FROM crm_leads WHERE id = :id")
    suspend fun deleteLead(id: String)

    /**
     * Also sets lastContactTimestamp, which moves the updated lead toward the top of getAllLeads.
     */
    @Query("UPDATE crm_leads SET stage = :stage, lastContactTimestamp = :timestamp WHERE id = :id")
    suspend fun updateLeadStage(id: String, stage: String, timestamp: Long)

    @Query("SELECT COUNT(*) FROM crm_leads")
    suspend fun getLeadCount(): Int
}
