package com.example.data

import com.example.data.local.LeadEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every emission replaces the in-memory list, so deleting every lead leaves it empty.
 */
object RealEstateRepositoryLeadsCollector : FlowCollector<List<LeadEntity>> {
    override suspend fun emit(value: List<LeadEntity>) {
        RealEstateRepository._leads.value = value.map { it.toModel() }
    }
}
