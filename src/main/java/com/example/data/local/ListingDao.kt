/*
 * Declares Room queries for the listings table, keyed by mlsId, with replace-on-conflict inserts
 * and a live list ordered from highest priceValue down.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ListingDao {
    /**
     * A listing that conflicts with a stored row replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListings(listings: List<ListingEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListing(listing: ListingEntity)

    /**
     * Returns null when no listing has that mlsId.
     */
    @Query("SELECT * FROM listings WHERE mlsId = :mlsId")
    suspend fun getListingById(mlsId: String): ListingEntity?

    @Query("SELECT * FROM listings ORDER BY priceValue DESC")
    fun getAllListings(): Flow<List<ListingEntity>>

    @Query("SELECT COUNT(*) FROM listings")
    suspend fun getListingCount(): Int

    /**
     * Removes nothing, without error, when the mlsId is absent.
     */
    @Query("DELETE FROM listings WHERE mlsId = :mlsId")
    suspend fun deleteListing(mlsId: String)
}
