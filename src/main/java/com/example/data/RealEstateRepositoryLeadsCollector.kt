package com.example.data

import com.example.data.local.LeadEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Empty emissions are skipped, so deleting every lead leaves the in-memory list unchanged.
 */
object RealEstateRepositoryLeadsCollector : FlowCollector<List<LeadEntity>> {
    override suspend fun emit(value: List<LeadEntity>) {
        if (value.isNotEmpty()) {
            RealEstateRepository._leads.value = value.map { it.toModel() }
        }
    }
}
