package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.ListingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun initializeLocalDatabase(db: AppDatabase) {
    withContext(Dispatchers.IO) {
        try {
            // An empty table is seeded from the current in-memory listings; otherwise the stored
            // rows replace them.
            if (db.listingDao().getListingCount() == 0) {
                db.listingDao().insertListings(RealEstateRepository._mlsListings.value.map { ListingEntity.fromModel(it) })
            } else {
                // Suspends while the flow keeps emitting, so this call does not return until
                // collection ends.
                db.listingDao().getAllListings().collect(RealEstateRepositoryListingsCollector)
            }
        } catch (e: Exception) {
        }
    }
}
