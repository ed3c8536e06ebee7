/*
 * Enumerates three ways to time a send, each with a display title.
 */
package com.example.ui.screens

enum class ScheduleTimingMode(val title: String) {
    IMMEDIATE("Send Immediately"),
    SCHEDULED("Schedule for Later"),
    AUTOMATED_TRIGGER("Trigger-Based Rule")
}
