/*
 * Builds a fixed twelve-month series for a submarket. Each month scales the submarket's base
 * prices by a seasonal multiplier and pairs them with hard-coded monthly figures, so the same
 * input always gives the same list.
 */
package com.example.ui.components

object MarketTrendsDataRepository {
    fun get12MonthTrends(submarket: SubmarketArea): List<MarketTrendMonth> {
        val months = listOf("Nov 25", "Dec 25", "Jan 26", "Feb 26", "Mar 26", "Apr 26", "May 26", "Jun 26", "Jul 26", "Aug 26", "Sep 26", "Oct 26")
        
        // Market cycle modifier: Dip in winter, peak summer
        val cyclicalMultipliers = listOf(0.940, 0.930, 0.920, 0.950, 0.990, 1.030, 1.050, 1.060, 1.040, 1.020, 1.010, 1.000)
        
        // These lists are read by month index, so each must keep twelve entries in step with
        // months, or mapIndexed throws.
        val dom = listOf(22, 24, 25, 19, 14, 9, 8, 10, 12, 14, 15, 12)
        val ratios = listOf(99.4, 99.1, 99.0, 100.2, 101.8, 103.4, 103.8, 103.1, 102.0, 101.4, 101.2, 102.1)
        val units = listOf(115, 98, 88, 124, 168, 210, 225, 218, 185, 162, 148, 154)
        
        val basePrice = submarket.basePrice
        val baseSqft = submarket.basePricePerSqft
        
        return months.mapIndexed { index, label ->
            val multiplier = cyclicalMultipliers[index]
            // Truncates down to the thousand, for example 1580000 × 0.94 = 1485200, then 1485.2,
            // then 1485, then 1485000.
            val currentMonthlyPrice = (basePrice * multiplier / 1000.0).toInt() * 1000.0
            // Truncates to one decimal, for example 724 × 0.94 = 680.56, then 6805.6, then 6805,
            // then 680.5.
            val currentMonthlySqft = ((baseSqft * multiplier * 10.0).toInt()) / 10.0
            
            MarketTrendMonth(
                monthName = label,
                medianPrice = currentMonthlyPrice,
                pricePerSqft = currentMonthlySqft,
                closedUnits = units[index],
                daysOnMarket = dom[index],
                listToSaleRatioPercent = ratios[index],
                inventoryMonths = if (index in 4..7) 1.1 else 1.5 // Low inventory during peak selling months
            )
        }
    }
}
