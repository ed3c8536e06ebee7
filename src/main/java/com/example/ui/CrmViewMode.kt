/*
 * Lists the two CRM display modes, each paired with a user-facing label.
 */
package com.example.ui

enum class CrmViewMode(val label: String) {
    LIST("List View"),
    PIPELINE_BOARD("Pipeline Board")
}
