package com.example.model

/**
 * One email in a sequence; delayDays sets when it is sent, and isEnabled controls whether it is.
 */
data class SequenceStep(
    val stepId: String,
    val stepNumber: Int,
    val delayDays: Int,
    val delayLabel: String,
    val templateTitle: String,
    val subjectTemplate: String,
    val bodyTemplate: String,
    val tone: EmailTone = EmailTone.PROFESSIONAL,
    val isEnabled: Boolean = true
)
