package com.example.model

/**
 * Value holder for a generated closing document; auditLog is a read-only List, so adding an entry
 * means copying with a new list.
 */
data class ClosingDocument(
    val id: String,
    val title: String,
    val type: DocumentType,
    val clientName: String,
    val clientMaskedId: String,
    val propertyAddress: String,
    val purchasePrice: Double,
    val earnestMoney: Double,
    val closingDays: Int,
    val financingContingencyDays: Int,
    val inspectionContingencyDays: Int,
    val status: DocumentStatus,
    val brokerApproved: Boolean,
    val encryptionStandard: String = "AES-256-GCM / Zero-Knowledge Hardware Key",
    val sha256Checksum: String,
    val generatedContent: String,
    val createdDate: String,
    val auditLog: List<String>
)
