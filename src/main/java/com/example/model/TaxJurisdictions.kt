/*
 * A fixed list of preset jurisdictions with average property tax rates, ending with a US national
 * baseline entry.
 */
package com.example.model

object TaxJurisdictions {
    /**
     * averageRatePercent is a percent, not a fraction: King County's 1.02 applied to $1,000,000
     * gives $10,200 per year.
     */
    val presets = listOf(
        TaxJurisdiction("King County (Seattle/Bellevue)", "WA", 1.02, "Median ~$10,200/yr per $1M"),
        TaxJurisdiction("Santa Clara / Silicon Valley", "CA", 0.76, "Proposition 13 baseline ~0.76%"),
        TaxJurisdiction("Travis County (Austin)", "TX", 1.85, "Texas no-state-income tax balance"),
        TaxJurisdiction("Miami-Dade County", "FL", 1.10, "Florida homestead exemption applies"),
        TaxJurisdiction("Cook County (Chicago)", "IL", 2.15, "Higher Midwest municipality rate"),
        TaxJurisdiction("Maricopa County (Phoenix)", "AZ", 0.62, "Low tax desert metro rate"),
        TaxJurisdiction("US National Average", "US", 1.15, "Standard US baseline average")
    )
}
