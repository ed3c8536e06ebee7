package com.example.model

/**
 * The timestamp is taken in epoch milliseconds when the object is built, not when the alert is
 * shown.
 */
data class AgentAlert(
    val id: String,
    val title: String,
    val description: String,
    val type: AlertType,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val relatedEntityId: String? = null,
    val isUrgent: Boolean = false
)
