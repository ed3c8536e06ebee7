/*
 * Defines four roles, each pairing a display title and description with four permission flags:
 * viewing all commissions, approving closing contracts, reassigning leads and modifying team
 * goals.
 */
package com.example.model

enum class UserRole(
    val title: String,
    val description: String,
    val canViewAllAgentCommissions: Boolean,
    val canApproveClosingContracts: Boolean,
    val canReassignLeads: Boolean,
    val canModifyTeamGoals: Boolean
) {
    /**
     * This is the only role with every flag true, and the only one that can view all agent
     * commissions or modify team goals.
     */
    MANAGING_BROKER(
        title = "Managing Broker",
        description = "Full brokerage oversight, team commission tracking, audit logs & contract final sign-off.",
        canViewAllAgentCommissions = true,
        canApproveClosingContracts = true,
        canReassignLeads = true,
        canModifyTeamGoals = true
    ),
    /**
     * This role can approve contracts and reassign leads, but cannot see all commissions or change
     * team goals.
     */
    TEAM_LEAD_SENIOR_AGENT(
        title = "Senior Agent / Team Lead",
        description = "Manages team pipeline, assigns leads, mentors agents, and reviews junior contract drafts.",
        canViewAllAgentCommissions = false,
        canApproveClosingContracts = true,
        canReassignLeads = true,
        canModifyTeamGoals = false
    ),
    /**
     * All four permission flags are false.
     */
    ASSOCIATE_AGENT(
        title = "Associate Agent",
        description = "Active producer: instant valuations, MLS searches, lead nurture & drafting closing files.",
        canViewAllAgentCommissions = false,
        canApproveClosingContracts = false,
        canReassignLeads = false,
        canModifyTeamGoals = false
    ),
    /**
     * This role approves closing contracts but cannot reassign leads; contract approval is the one
     * flag true for three roles.
     */
    TRANSACTION_COORDINATOR(
        title = "Transaction Coordinator",
        description = "Escrow compliance, encrypted client document vault & closing milestone tracking.",
        canViewAllAgentCommissions = false,
        canApproveClosingContracts = true,
        canReassignLeads = false,
        canModifyTeamGoals = false
    )
}
