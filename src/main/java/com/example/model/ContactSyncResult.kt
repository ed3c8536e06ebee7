/*
 * Tallies one contact sync; timestamp defaults to construction time in epoch milliseconds.
 */
package com.example.model

data class ContactSyncResult(
    val totalImported: Int,
    val totalUpdated: Int,
    val totalSkipped: Int,
    val importedLeadNames: List<String>,
    val timestamp: Long = System.currentTimeMillis()
)
