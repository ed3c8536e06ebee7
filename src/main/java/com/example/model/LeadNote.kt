/*
 * Holds one dated note on a lead, linked by leadId, with its type, author and any follow-up tasks.
 */
package com.example.model

data class LeadNote(
    val id: String,
    val leadId: String,
    val title: String,
    val noteType: NoteType,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val authorAgent: String = "Jordan Ellis, Principal REALTOR®",
    val tasks: List<FollowUpTask> = emptyList()
)
