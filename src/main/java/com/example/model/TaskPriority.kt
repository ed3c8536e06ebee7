/*
 * Three task priority levels, each carrying a display label string.
 */
package com.example.model

enum class TaskPriority(val label: String) {
    HIGH("High Priority"),
    MEDIUM("Medium"),
    LOW("Low")
}
