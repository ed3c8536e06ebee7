/*
 * Lists document statuses in declared order, each with a human-readable label.
 */
package com.example.model

enum class DocumentStatus(val label: String) {
    DRAFT("Draft"),
    PENDING_BROKER_REVIEW("Pending Broker Review"),
    CLIENT_SIGNED("Client Signed"),
    EXECUTED_ESCROW("Executed & Locked")
}
