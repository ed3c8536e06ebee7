/*
 * Loan terms with label, amortization years and ARM flag; both ARM entries amortize over 30 years.
 */
package com.example.model

enum class LoanTermType(val label: String, val years: Int, val isArm: Boolean = false) {
    YEARS_30("30-Year Fixed", 30),
    YEARS_20("20-Year Fixed", 20),
    YEARS_15("15-Year Fixed", 15),
    YEARS_10("10-Year Fixed", 10),
    ARM_7_1("7/1 ARM", 30, true),
    ARM_5_1("5/1 ARM", 30, true)
}
