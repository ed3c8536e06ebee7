package com.example.model

/**
 * Value holder for a generated closing document; auditLogs is a read-only List, so adding an entry
 * means copying with a new list.
 */
data class ClosingDocument(
    val id: String,
    val title: String,
    val type: DocumentType,
    val clientName: String,
    val clientPii: String,
    val propertyAddress: String,
    val purchasePrice: Double,
    val earnestMoney: Double,
    val closingDays: Int,
    val financingContingencyDays: Int,
    val inspectionContingencyDays: Int,
    val status: DocumentStatus,
    val brokerApproved: Boolean,
    val encryptionTier: String = "AES-256-GCM / Zero-Knowledge Hardware Key",
    val checksum: String,
    val plainTextContent: String,
    val createdDate: String,
    val auditLogs: List<String>
)
