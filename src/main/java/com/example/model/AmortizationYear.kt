/*
 * One yearly amortization row: that year's principal and interest, running totals, remaining
 * balance and equity share.
 */
package com.example.model

data class AmortizationYear(
    val year: Int,
    val remainingBalance: Double,
    val principalPaidThisYear: Double,
    val interestPaidThisYear: Double,
    val totalPrincipalPaidSoFar: Double,
    val totalInterestPaidSoFar: Double,
    val equityPercent: Double
)
