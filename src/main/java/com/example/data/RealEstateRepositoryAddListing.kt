package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.ListingEntity
import com.example.model.MLSListing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inserts on the IO dispatcher; any exception is caught here, so callers get no signal of a failed
 * write.
 */
suspend fun addListing(db: AppDatabase, listing: MLSListing) {
    withContext(Dispatchers.IO) {
        try {
            db.listingDao().insertListing(ListingEntity.fromModel(listing))
        } catch (e: Exception) {}
    }
}
