/*
 * Holds one jurisdiction's name, state code, average rate in percent, and note.
 */
package com.example.model

data class TaxJurisdiction(
    val name: String,
    val stateCode: String,
    val averageRatePercent: Double,
    val description: String
)
