package com.example.data

import com.example.data.local.AppDatabase
import com.example.data.local.ListingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun initializeLocalDatabase(db: AppDatabase) {
    withContext(Dispatchers.IO) {
        // An empty table is seeded from the current in-memory listings; then the stored rows
        // replace them.
        if (db.listingDao().getListingCount() == 0) {
            db.listingDao().insertListings(RealEstateRepository._mlsListings.value.map { ListingEntity.fromModel(it) })
        }
        // Suspends while the flow keeps emitting, so this call does not return until
        // collection ends.
        db.listingDao().getAllListings().collect(RealEstateRepositoryListingsCollector)
    }
}
