/*
 * Holds one loan option's inputs (price, down payment percent, rate, term) next to its monthly
 * payment, total interest and upfront cash figures.
 */
package com.example.model

data class MortgageScenario(
    val id: String,
    val title: String,
    val homePrice: Double,
    val downPaymentPercent: Double,
    val interestRate: Double,
    val termType: LoanTermType,
    val monthlyPayment: Double,
    val totalInterestPaid: Double,
    val upfrontCashNeeded: Double
)
