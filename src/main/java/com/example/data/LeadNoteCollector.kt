package com.example.data

import com.example.data.local.LeadNoteEntity
import kotlinx.coroutines.flow.FlowCollector

val LeadNoteCollector = object : FlowCollector<List<LeadNoteEntity>> {
    override suspend fun emit(value: List<LeadNoteEntity>) {
        // Empty emissions are ignored, so deleting every note never clears the in-memory list.
        if (value.isNotEmpty()) {
            RealEstateRepository._leadNotes.value = value.map { it.toModel() }
        }
    }
}
