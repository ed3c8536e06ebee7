/*
 * Defines six top-level sections, each with the title text shown for it.
 */
package com.example.ui

enum class MainTab(val title: String) {
    VALUATION("Valuation & Trends"),
    MLS("MLS Search"),
    CRM("Leads CRM"),
    MORTGAGE("Mortgage Calc"),
    DOCS_MARKETING("Docs & Email"),
    PERFORMANCE("Performance")
}
