/*
 * Names the three contact filter choices, each carrying its display label.
 */
package com.example.ui

enum class ContactFilterTab(val label: String) {
    ALL("All Contacts"),
    READY_TO_IMPORT("New Leads"),
    ALREADY_IN_CRM("In CRM")
}
