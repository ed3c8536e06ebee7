package com.example.model

/**
 * One computed mortgage: the inputs as clamped by MortgageCalculator, the monthly breakdown, the
 * lifetime totals, the extra-payment savings and the amortization by year.
 */
data class MortgageCalculationResult(
    val homePrice: Double,
    val downPaymentAmount: Double,
    val downPaymentPercent: Double,
    val loanAmount: Double,
    val interestRatePercent: Double,
    val termYears: Int,
    val termType: LoanTermType,
    val monthlyPrincipalAndInterest: Double,
    val monthlyPropertyTax: Double,
    val annualPropertyTax: Double,
    val propertyTaxRateUsed: Double,
    val monthlyHomeInsurance: Double,
    val monthlyPmi: Double,
    val hasPmi: Boolean,
    val monthlyHoa: Double,
    val totalMonthlyPayment: Double,
    val totalAmountPaidOverLife: Double,
    val totalInterestPaidOverLife: Double,
    val numberOfPayments: Int,
    val totalYears: Int,
    val extraMonthlyPayment: Double,
    val monthsSavedWithExtraPayment: Int,
    val interestSavedWithExtraPayment: Double,
    val payoffYearsWithExtraPayment: Double,
    val amortizationSchedule: List<AmortizationYear>,
    val recommendedAnnualIncome: Double
)
