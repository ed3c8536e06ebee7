/*
 * Describes an email sequence: free-text trigger and audience, enrolled lead ids, its steps, and
 * default open and conversion rates of 62 and 26 percent.
 */
package com.example.model

data class EmailSequence(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val trigger: String,
    val targetAudience: String,
    val isActive: Boolean = true,
    val enrolledLeadIds: List<String> = emptyList(),
    val openRatePercent: Int = 62,
    val conversionRatePercent: Int = 26,
    val steps: List<SequenceStep>
)
