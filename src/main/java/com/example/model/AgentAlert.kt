/*
 * Immutable alert record whose timestamp defaults to creation time in epoch milliseconds, starting
 * unread.
 */
package com.example.model

data class AgentAlert(
    val id: String,
    val title: String,
    val description: String,
    val alertType: AlertType,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val linkedId: String? = null,
    val isCriticalAction: Boolean = false
)
