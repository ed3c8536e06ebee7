package com.example.data

import com.example.data.local.LeadNoteEntity
import kotlinx.coroutines.flow.FlowCollector

val LeadNoteCollector = object : FlowCollector<List<LeadNoteEntity>> {
    override suspend fun emit(value: List<LeadNoteEntity>) {
        // An empty emission clears the in-memory list, so deleting every note shows no notes.
        RealEstateRepository._leadNotes.value = value.map { it.toModel() }
    }
}
