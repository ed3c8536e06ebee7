package com.example.model

/**
 * dueDateText is free text rather than a parsed date, so relative values like the default are allowed.
 */
data class FollowUpTask(
    val id: String,
    val description: String,
    val dueDateText: String = "Within 48h",
    val isCompleted: Boolean = false,
    val priority: TaskPriority = TaskPriority.MEDIUM
)
