/*
 * Immutable per-agent performance snapshot holding year-to-date volume against the annual target,
 * listing and deal counts, commission earned and pipeline, and a list of monthly volumes.
 */
package com.example.model

data class AgentMetric(
    val agentId: String,
    val agentName: String,
    val role: UserRole,
    val ytdVolumeMillions: Double,
    val annualTargetVolumeMillions: Double,
    val activeListingsCount: Int,
    val pendingDealsCount: Int,
    val closedDealsCount: Int,
    val averageDaysOnMarket: Int,
    val closingRatioPercent: Int, // e.g. 82%
    val commissionEarnedYtd: Double,
    val projectedCommissionPipeline: Double,
    val monthlyVolume: List<Double>
)
