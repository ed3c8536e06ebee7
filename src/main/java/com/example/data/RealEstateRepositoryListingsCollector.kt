/*
 * Copies each emitted list of listing rows into the repository's in-memory listings.
 */
package com.example.data

import com.example.data.local.ListingEntity
import kotlinx.coroutines.flow.FlowCollector

object RealEstateRepositoryListingsCollector : FlowCollector<List<ListingEntity>> {
    override suspend fun emit(value: List<ListingEntity>) {
        // An empty emission is ignored, so the previous in-memory listings stay.
        if (value.isNotEmpty()) {
            RealEstateRepository._mlsListings.value = value.map { it.toModel() }
        }
    }
}
