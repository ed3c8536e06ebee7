package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.ListingEntity
import com.example.model.MLSListing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inserts on the IO dispatcher; an exception reaches the caller.
 */
suspend fun addListing(db: AppDatabase, listing: MLSListing) {
    withContext(Dispatchers.IO) {
        db.listingDao().insertListing(ListingEntity.fromModel(listing))
    }
}
