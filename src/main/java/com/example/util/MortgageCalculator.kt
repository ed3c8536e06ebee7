/*
 * Computes a fixed-rate mortgage payment breakdown, and separately estimates the highest home
 * price a monthly budget can cover. calculate clamps its inputs and derives the monthly principal
 * and interest from the annuity formula. It adds tax, insurance, PMI and HOA, then replays the
 * loan month by month into a yearly schedule. That schedule's interest total is the baseline for
 * the extra-payment comparison. calculateAffordabilityMaxPrice inverts the same payment factor,
 * plus the tax rate, to solve for price. The object keeps no state between calls.
 */
package com.example.util

import com.example.model.AmortizationYear
import com.example.model.LoanTermType
import com.example.model.MortgageCalculationResult
import kotlin.math.pow

object MortgageCalculator {

    fun calculate(
        homePrice: Double,
        downPaymentPercent: Double,
        interestRatePercent: Double,
        termType: LoanTermType = LoanTermType.YEARS_30,
        annualPropertyTaxRatePercent: Double = 1.15,
        customAnnualPropertyTax: Double? = null,
        monthlyHomeInsurance: Double = 140.0,
        monthlyHoa: Double = 0.0,
        pmiEnabled: Boolean = true,
        annualPmiRatePercent: Double = 0.75,
        extraMonthlyPayment: Double = 0.0
    ): MortgageCalculationResult {
        // The price floor keeps the later division by safePrice for equity finite.
        val safePrice = homePrice.coerceAtLeast(1000.0)
        val safeDownPercent = downPaymentPercent.coerceIn(0.0, 100.0)
        val downPaymentAmount = safePrice * (safeDownPercent / 100.0)
        // At 100% down the loan is 0, which makes principal and interest 0, turns PMI off and
        // leaves every schedule row empty.
        val loanAmount = (safePrice - downPaymentAmount).coerceAtLeast(0.0)

        // The floor of one month keeps the zero-rate branch from dividing by zero when the term
        // has no years.
        val totalMonths = (termType.years * 12).coerceAtLeast(1)
        val monthlyInterestRate = interestRatePercent / 100.0 / 12.0

        // Monthly Principal & Interest calculation (Amortization formula)
        val monthlyPrincipalAndInterest = if (loanAmount <= 0.0) {
            0.0
        } else if (monthlyInterestRate <= 0.0) {
            // With a zero or negative rate, repayment is straight-line; for example, 360000 over
            // 360 months gives 1000 a month.
            loanAmount / totalMonths
        } else {
            // Example: 300000 at 6% over 360 months gives a rate of 0.005 and a growth factor of
            // about 6.0226, so the payment is 300000 × 0.005 × 6.0226 / 5.0226 ≈ 1798.65.
            val numerator = loanAmount * monthlyInterestRate * (1.0 + monthlyInterestRate).pow(totalMonths)
            val denominator = (1.0 + monthlyInterestRate).pow(totalMonths) - 1.0
            val pi = numerator / denominator
            // Overflow in pow can give NaN or infinity here; either collapses the payment to 0.
            if (pi.isNaN() || pi.isInfinite()) 0.0 else pi
        }

        // Property Taxes
        val yearlyPropertyTax = customAnnualPropertyTax ?: (safePrice * (annualPropertyTaxRatePercent / 100.0))
        // A custom annual tax replaces the rate-based figure, but propertyTaxRateUsed in the
        // result still reports the rate argument.
        val monthlyPropertyTax = yearlyPropertyTax / 12.0

        // PMI
        val hasPmi = pmiEnabled && safeDownPercent < 20.0 && loanAmount > 0.0
        // For example, a 320000 loan at 0.75% gives 2400 a year, which is 200 a month.
        val monthlyPmi = if (hasPmi) {
            (loanAmount * (annualPmiRatePercent / 100.0)) / 12.0
        } else {
            0.0
        }

        // Total Monthly Payment (PITI + PMI + HOA)
        val totalMonthlyPayment = monthlyPrincipalAndInterest + monthlyPropertyTax + monthlyHomeInsurance + monthlyPmi + monthlyHoa

        // Amortization Schedule Generation
        val schedule = mutableListOf<AmortizationYear>()
        // These running totals carry across years; totalInterestPaidTotal and
        // cumulativeInterestPaid sum the same amounts.
        var currentBalance = loanAmount
        var totalInterestPaidTotal = 0.0
        var cumulativePrincipalPaid = 0.0
        var cumulativeInterestPaid = 0.0

        for (year in 1..termType.years) {
            var yearlyPrincipalPaid = 0.0
            var yearlyInterestPaid = 0.0

            for (month in 1..12) {
                // Once the loan is paid off, the remaining months of the year add nothing.
                if (currentBalance <= 0.0) break

                val interestForMonth = currentBalance * monthlyInterestRate
                // The cap stops the last payment from driving the balance negative.
                val principalForMonth = (monthlyPrincipalAndInterest - interestForMonth).coerceAtMost(currentBalance)

                yearlyInterestPaid += interestForMonth
                yearlyPrincipalPaid += principalForMonth
                totalInterestPaidTotal += interestForMonth

                currentBalance = (currentBalance - principalForMonth).coerceAtLeast(0.0)
            }

            cumulativePrincipalPaid += yearlyPrincipalPaid
            cumulativeInterestPaid += yearlyInterestPaid

            // Real-time equity (including down payment and all principal repayment)
            val equityVal = downPaymentAmount + cumulativePrincipalPaid
            // Equity counts the down payment; for example, 20% down plus principal equal to 10% of
            // the price gives 30.
            val equityPercent = (equityVal / safePrice * 100.0).coerceIn(0.0, 100.0)

            schedule.add(
                AmortizationYear(
                    year = year,
                    remainingBalance = currentBalance,
                    principalPaidThisYear = yearlyPrincipalPaid,
                    interestPaidThisYear = yearlyInterestPaid,
                    totalPrincipalPaidSoFar = cumulativePrincipalPaid,
                    totalInterestPaidSoFar = cumulativeInterestPaid,
                    equityPercent = equityPercent
                )
            )

            // The payoff year's row is kept, but no empty rows are added for the years after it.
            if (currentBalance <= 0.0 && year < termType.years) {
                // Stop the schedule once the loan is fully paid off early
                break
            }
        }

        // Extra payment calculation
        var monthsSaved = 0
        var interestSaved = 0.0
        // This stays at the full term unless an extra payment is made on a nonzero loan.
        var payoffYearsWithExtra = termType.years.toDouble()

        if (extraMonthlyPayment > 0.0 && loanAmount > 0.0) {
            var balanceExtra = loanAmount
            var interestPaidExtra = 0.0
            var monthsRequired = 0

            // The cap at totalMonths bounds the simulation to the original term.
            while (balanceExtra > 0.0 && monthsRequired < totalMonths) {
                monthsRequired++
                val interestExtra = balanceExtra * monthlyInterestRate
                interestPaidExtra += interestExtra
                // The extra amount is added on top of the scheduled payment, and the total is
                // capped at the remaining balance.
                val principalExtra = (monthlyPrincipalAndInterest - interestExtra + extraMonthlyPayment).coerceAtMost(balanceExtra)
                balanceExtra = (balanceExtra - principalExtra).coerceAtLeast(0.0)
            }

            // For example, payoff in 300 of 360 months saves 60 months.
            monthsSaved = (totalMonths - monthsRequired).coerceAtLeast(0)
            // Savings are measured against the schedule's interest, floored at 0.
            interestSaved = (totalInterestPaidTotal - interestPaidExtra).coerceAtLeast(0.0)
            // The payoff time in years with extra payments, e.g. 300 months gives 25.0; without
            // extra payments it stays the full term.
            payoffYearsWithExtra = monthsRequired.toDouble() / 12.0
        }

        // Only principal and interest count here; tax, insurance, PMI and HOA are excluded.
        val totalPaidOverLife = loanAmount + totalInterestPaidTotal

        // Affordability threshold (28% Front-End Ratio / Housing Ratio)
        // Recommend a gross income if housing payment represents under 28% of gross monthly income
        val recommendedIncome = if (totalMonthlyPayment > 0.0) {
            (totalMonthlyPayment * 12.0) / 0.28
        } else {
            // With no monthly payment, no income is recommended.
            0.0
        }

        // The result reports the clamped price and down percent, not the raw arguments.
        return MortgageCalculationResult(
            homePrice = safePrice,
            downPaymentAmount = downPaymentAmount,
            downPaymentPercent = safeDownPercent,
            loanAmount = loanAmount,
            interestRatePercent = interestRatePercent,
            termYears = termType.years,
            termType = termType,
            monthlyPrincipalAndInterest = monthlyPrincipalAndInterest,
            monthlyPropertyTax = monthlyPropertyTax,
            annualPropertyTax = yearlyPropertyTax,
            propertyTaxRateUsed = annualPropertyTaxRatePercent,
            monthlyHomeInsurance = monthlyHomeInsurance,
            monthlyPmi = monthlyPmi,
            hasPmi = hasPmi,
            monthlyHoa = monthlyHoa,
            totalMonthlyPayment = totalMonthlyPayment,
            totalAmountPaidOverLife = totalPaidOverLife,
            totalInterestPaidOverLife = totalInterestPaidTotal,
            numberOfPayments = totalMonths,
            totalYears = termType.years,
            extraMonthlyPayment = extraMonthlyPayment,
            monthsSavedWithExtraPayment = monthsSaved,
            interestSavedWithExtraPayment = interestSaved,
            payoffYearsWithExtraPayment = payoffYearsWithExtra,
            amortizationSchedule = schedule,
            recommendedAnnualIncome = recommendedIncome
        )
    }

    // Reverse math for buyers looking to find the maximum affordable house price based on a target monthly payment
    fun calculateAffordabilityMaxPrice(
        maxMonthlyBudget: Double,
        downPaymentPercent: Double = 20.0,
        interestRatePercent: Double = 6.625,
        termYears: Int = 30,
        propertyTaxRatePercent: Double = 1.15,
        monthlyInsurance: Double = 140.0,
        monthlyHoa: Double = 0.0
    ): Double {
        // Insurance and HOA come out of the budget first, and tax is handled in the coefficient
        // below. The floor of 100 keeps the result positive even when the fixed costs exceed the
        // budget.
        val budgetForPAndI = (maxMonthlyBudget - monthlyInsurance - monthlyHoa).coerceAtLeast(100.0)
        
        val monthlyRate = interestRatePercent / 100.0 / 12.0
        val n = (termYears * 12).toDouble()

        // We want: MaxPrice * (1 - DP) * (monthlyRate * (1+r)^n / ((1+r)^n - 1)) + MaxPrice * (TaxRate/12) = BudgetPAndI
        // Let's factor out MaxPrice:
        
        val piFactor: Double = if (monthlyRate <= 0.0) {
            1.0 / n
        } else {
            // This is the same annuity factor used in calculate, as a monthly payment per dollar
            // financed.
            monthlyRate * (1.0 + monthlyRate).pow(n) / ((1.0 + monthlyRate).pow(n) - 1.0)
        }

        // This is the fraction of the price that is borrowed; at 100% down or more it is 0 and
        // only tax remains.
        val financingCoeff = (1.0 - downPaymentPercent / 100.0).coerceAtLeast(0.0)
        val taxCoeff = propertyTaxRatePercent / 100.0 / 12.0

        // This is the monthly cost per dollar of price. At 20% down, 6% for 30 years and 1.15%
        // tax, it is 0.0059955 × 0.8 + 0.00095833 ≈ 0.0057547.
        val totalCoeff = (piFactor * financingCoeff) + taxCoeff
        
        return if (totalCoeff > 0) {
            // Continuing that example, a 2500 budget minus 140 insurance is 2360, and 2360 /
            // 0.0057547 ≈ 410100.
            budgetForPAndI / totalCoeff
        } else {
            // A coefficient of zero or less yields a maximum price of 0.
            0.0
        }
    }
}
