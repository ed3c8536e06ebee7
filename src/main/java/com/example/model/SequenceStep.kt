/*
 * Holds one email step of a follow-up sequence, with delay, enabled and professional by default.
 */
package com.example.model

data class SequenceStep(
    val id: String,
    val order: Int,
    val delayDays: Int,
    val delayLabel: String,
    val title: String,
    val subjectLine: String,
    val body: String,
    val tone: EmailTone = EmailTone.PROFESSIONAL,
    val isEnabled: Boolean = true
)
