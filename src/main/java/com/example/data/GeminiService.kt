/*
 * Produces property valuations, spec guesses for an address, lead follow-up emails and closing
 * document text. Each first asks the generative model through generateWithGemini and then checks
 * the reply. Valuation picks comparable listings from RealEstateRepository.mlsListings, computes
 * its own estimate, and keeps the model's figure only when it lands near that estimate. The other
 * three accept a reply only if it carries the expected markers, JSON fields or contents. When a
 * reply is rejected or blank, each method builds its result here from the inputs and the same
 * listings. The only shared state used is the repository's current listing snapshot, which is read
 * and never written.
 */
package com.example.data

import com.example.model.CampaignTrigger
import com.example.model.ComparableSale
import com.example.model.DocumentType
import com.example.model.EmailTone
import com.example.model.Lead
import com.example.model.MLSListing
import com.example.model.PropertyValuation
import com.example.ui.components.formatCurrency
import com.google.ai.client.generativeai.GenerativeModel
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Every call builds a prompt and asks the model through [generateWithGemini]. A reply is used only when it
 * parses into the shape the prompt asked for; otherwise the result is computed here from the inputs and the
 * MLS listings, so each call always returns a complete result.
 */
object GeminiService {
    private const val MODEL_NAME = "gemini-1.5-flash"

    /** Blank when the model cannot be reached or fails in any way. */
    suspend fun generateWithGemini(prompt: String): String = try {
        // A new GenerativeModel is built on every call, with the key taken from the environment; a
        // null response text becomes blank through orEmpty.
        GenerativeModel(MODEL_NAME, System.getenv("GEMINI_API_KEY") ?: "").generateContent(prompt).text.orEmpty()
    } catch (t: Throwable) {
        ""
    }

    // --- Valuation ---

    /** Price level of each state relative to Washington, whose metro listings seed the MLS feed. */
    private val stateFactors = mapOf(
        "WA" to 1.0, "CA" to 1.15, "HI" to 1.1, "NY" to 1.05, "MA" to 1.0, "DC" to 0.95, "NJ" to 0.8,
        "CO" to 0.8, "OR" to 0.78, "UT" to 0.72, "FL" to 0.66, "AZ" to 0.6, "NV" to 0.6, "ID" to 0.6,
        "VA" to 0.65, "MD" to 0.65, "CT" to 0.65, "MN" to 0.5, "TX" to 0.52, "NC" to 0.52, "GA" to 0.52,
        "TN" to 0.52, "SC" to 0.5, "PA" to 0.48, "IL" to 0.5, "MI" to 0.42, "OH" to 0.4, "IN" to 0.4,
        "MO" to 0.42, "AL" to 0.4, "OK" to 0.38, "KS" to 0.4, "AR" to 0.37, "MS" to 0.35, "WV" to 0.33
    )
    /**
     * The state code is trimmed and uppercased before the lookup, so " ca" finds CA; an unlisted
     * or blank state gets 0.55.
     */
    private fun stateFactor(state: String) = stateFactors[state.trim().uppercase()] ?: 0.55

    /**
     * Checks run top to bottom on substrings, so the first match wins: "Renovated" gives 1.10,
     * "Excellent" 1.05, and "Poor" falls through to 0.88. Because "excellent" is tested before
     * "good", "Very good to excellent" scores as excellent.
     */
    private fun conditionFactor(condition: String) = with(condition.lowercase()) {
        when {
            "luxury" in this || "renovated" in this -> 1.10
            "excellent" in this -> 1.05
            "good" in this -> 1.0
            "fair" in this || "average" in this -> 0.93
            else -> 0.88
        }
    }

    /**
     * Substring matches checked in order: "Condo" or "Loft" gives 0.88, "Townhouse" 0.94,
     * "Waterfront Estate" 1.08, and anything unmatched, such as "Single Family Home", 1.0.
     */
    private fun typeFactor(type: String) = with(type.lowercase()) {
        when {
            "condo" in this || "apartment" in this || "loft" in this -> 0.88
            "town" in this -> 0.94
            "estate" in this || "waterfront" in this -> 1.08
            "multi" in this || "duplex" in this -> 0.96
            else -> 1.0
        }
    }

    /**
     * round1(3.14159) is 3.1 and round2(3.14159) is 3.14.
     */
    private fun round1(v: Double) = (v * 10).roundToLong() / 10.0
    private fun round2(v: Double) = (v * 100).roundToLong() / 100.0
    /**
     * Rounds to the nearest thousand dollars: 812_400.0 becomes 812_000.0.
     */
    private fun thousands(v: Double) = (v / 1000).roundToLong() * 1000.0

    /**
     * Value = floored square footage × comp price per sq ft normalized to a WA single-family
     * baseline × a product of location, condition, type, age, lot, bedroom, bath and amenity
     * factors. Market, rent and yield figures are then derived from whichever estimate is chosen.
     */
    suspend fun predictValuationAndTrends(
        address: String,
        city: String,
        state: String,
        zip: String,
        beds: Int,
        baths: Double,
        sqft: Int,
        propertyType: String,
        yearBuilt: Int,
        condition: String,
        lotSizeSqft: Int,
        amenities: List<String>
    ): PropertyValuation {
        val all = RealEstateRepository.mlsListings.value
        // A blank address matches nothing. Otherwise a listing counts as the subject when either
        // address contains the other, ignoring case.
        val subject = all.firstOrNull { address.isNotBlank() && (address.contains(it.address, true) || it.address.contains(address.trim(), true)) }
        // A listed subject is valued against the other listings, never as its own comparable.
        val listings = all.filter { it != subject }
        // City and state are both compared trimmed and without regard to case.
        val inCity = listings.filter { it.city.equals(city.trim(), true) && it.state.equals(state.trim(), true) }
        // Flooring at 300 keeps the divisions in the comp ranking and in price per sq ft away from
        // zero: sqft 0 is treated as 300.
        val size = sqft.coerceAtLeast(300)
        // Ranking score is relative size gap plus 0.1 per bedroom of difference. For a 2000 sq ft
        // 3 bd subject, a 2200 sq ft 4 bd listing scores 200/2000 + 0.1 = 0.2. Listings outside
        // the city are used only when the city has none.
        val comps = inCity.ifEmpty { listings }
            .sortedBy { abs(it.sqft - size).toDouble() / size + abs(it.beds - beds) * 0.1 }
            .take(3)
        // This listing supplies the school rating and walk score. It is the subject itself, else
        // the first in-city listing in the same zip.
        val match = subject ?: inCity.firstOrNull { it.zipCode == zip.trim() }

        // Each comp's price per sq ft is divided by its own state and type factors to bring it to
        // the WA single-family baseline: a CA condo at 800 gives 800 / 1.15 / 0.88 ≈ 790.5. With
        // no comps the base is 450.
        val compPpsf = if (comps.isEmpty()) 450.0 else comps.map { it.pricePerSqft / stateFactor(it.state) / typeFactor(it.propertyType) }.average()
        // Comps drawn from other cities are discounted 8% on top of the subject state's factor.
        val locationFactor = stateFactor(state) * if (inCity.isEmpty() && comps.isNotEmpty()) 0.92 else 1.0
        // The average of an empty list is NaN, so with no comps each average falls back to the
        // subject's own value, which zeroes that adjustment.
        fun compAvg(default: Double, f: (MLSListing) -> Double) = comps.map(f).average().takeIf { !it.isNaN() } ?: default
        val compBeds = compAvg(beds.toDouble()) { it.beds.toDouble() }
        val compBaths = compAvg(baths) { it.baths }
        val compFeatures = compAvg(amenities.size.toDouble()) { it.keyFeatures.size.toDouble() }
        // Only comps with a positive lot size count; with none, 7000 sq ft is the reference.
        val compLot = comps.filter { it.lotSizeSqft > 0 }.map { it.lotSizeSqft.toDouble() }.average().takeIf { !it.isNaN() } ?: 7000.0
        // A yearBuilt later than the current year gives a negative age, which falls into the
        // newest band.
        val age = Calendar.getInstance().get(Calendar.YEAR) - yearBuilt
        val ageFactor = when {
            age <= 5 -> 1.02
            age <= 15 -> 1.01
            age <= 30 -> 1.0
            age <= 60 -> 0.97
            else -> 0.95
        }
        // Lot size moves value 5% per 100% of difference from the comp average, capped between -4%
        // and +5%: a 14_000 lot against 7000 gives 1.05. A lot of 0 or less leaves value
        // unchanged.
        val lotFactor = if (lotSizeSqft <= 0) 1.0 else 1.0 + ((lotSizeSqft - compLot) / compLot * 0.05).coerceIn(-0.04, 0.05)
        // MLS listings are taken to be in Excellent condition, the baseline the condition factor is measured from.
        val factor = locationFactor * conditionFactor(condition) / 1.05 * typeFactor(propertyType) * ageFactor * lotFactor *
            (1 + ((beds - compBeds) * 0.02).coerceIn(-0.06, 0.06)) *
            (1 + ((baths - compBaths) * 0.015).coerceIn(-0.05, 0.05)) *
            (1 + ((amenities.size - compFeatures) * 0.01).coerceIn(-0.05, 0.05))
        // Bedrooms adjust 2% each (capped ±6%), baths 1.5% (±5%) and amenity count 1% (±5%), all
        // against the comp averages. A 2000 sq ft subject at a 450 base with a combined factor of
        // 1.0 computes 900_000.
        val computed = thousands(size * compPpsf * factor)

        val compLines = comps.joinToString("\n") { "- ${it.address}, ${it.city} ${it.state}: ${formatCurrency(it.listPrice)}, ${it.sqft} sq ft, ${it.beds} bd / ${it.baths} ba" }
        val reply = generateWithGemini(
            """
            Estimate the market value of $address, $city, $state $zip: $propertyType, $beds bd / $baths ba, $sqft sq ft,
            built $yearBuilt, condition $condition, lot $lotSizeSqft sq ft, amenities: ${amenities.joinToString().ifBlank { "none listed" }}.
            Comparable MLS listings:
            $compLines
            Answer in lines: ESTIMATE: <dollars>, LOW: <dollars>, HIGH: <dollars>, RATIONALE: <one paragraph>.
            """.trimIndent()
        )
        // Finds the first line, case-insensitively, that starts with the label and a colon, and
        // returns the rest of that line trimmed; null when no such line exists.
        fun field(name: String) = Regex("(?im)^\\s*$name:\\s*(.+)$").find(reply)?.groupValues?.get(1)?.trim()
        // Dollar signs, commas and spaces are stripped before parsing, so "$812,000" reads as
        // 812000.0, while "812k" gives null.
        fun money(name: String) = field(name)?.replace(Regex("[$,\\s]"), "")?.toDoubleOrNull()
        // The model's estimate is kept only within half to double the computed value: for 900_000
        // that means 450_000 to 1_800_000.
        val aiEstimate = money("ESTIMATE")?.takeIf { it in computed * 0.5..computed * 2.0 }
        val aiLow = money("LOW")
        val aiHigh = money("HIGH")
        // A kept estimate is used even when LOW or HIGH is missing. When both are present, it must
        // lie strictly between them.
        val useAi = aiEstimate != null && (aiLow == null || aiHigh == null || aiLow < aiEstimate && aiEstimate < aiHigh)

        val estimate = if (useAi) aiEstimate!! else computed
        // The model's range is used only when both bounds parsed. Otherwise the range is ±6%
        // rounded to thousands: 900_000 gives 846_000 to 954_000.
        val low = if (useAi && aiLow != null && aiHigh != null) aiLow else thousands(estimate * 0.94)
        val high = if (useAi && aiLow != null && aiHigh != null) aiHigh else thousands(estimate * 1.06)
        val ppsf = round1(estimate / size)
        // Gross yield falls as price per sq ft rises: above 600 it is 4.2%, down to 7% at 250 or
        // below.
        val grossYield = when {
            ppsf > 600 -> 0.042
            ppsf > 400 -> 0.05
            ppsf > 250 -> 0.06
            else -> 0.07
        }
        // Rent is rounded to the nearest $10: 900_000 at 5% is 45_000 a year, or 3750 a month.
        val rent = ((estimate * grossYield / 12) / 10).roundToLong() * 10.0
        // Treats 65% of rent as net income: 3750 × 12 × 0.65 / 900_000 × 100 gives 3.25.
        val capRate = round2(rent * 12 * 0.65 / estimate * 100)
        // Without in-city listings, days on market comes from the state factor: TX at 0.52 gives
        // 18 + 0.48 × 30 = 32.4, rounded to 32.
        val dom = if (inCity.isNotEmpty()) inCity.map { it.daysOnMarket }.average().roundToInt()
            else (18 + (1 - stateFactor(state)) * 30).roundToInt()
        // WA, 8 days on market, Good condition: 2.2 + 1.5 + 0.8 + 0 = 4.5%.
        val forecast = round1(2.2 + (stateFactor(state) - 0.5) * 3 + (if (dom <= 10) 0.8 else 0.0) + (conditionFactor(condition) - 1) * 5)
        val heat = when {
            dom <= 7 -> "Extremely Hot (Seller's Market)"
            dom <= 14 -> "Hot"
            dom <= 30 -> "Balanced"
            else -> "Cool (Buyer's Market)"
        }
        // 32 days on market gives 3.2 + 0.6 = 3.8 months.
        val monthsSupply = round1(dom / 10.0 + 0.6)
        val rateHit = round1(if (estimate > 2_000_000) 4.5 else if (estimate > 800_000) 8.5 else 11.0)
        val place = if (inCity.isNotEmpty()) city else "the covered MLS markets (scaled to $state pricing)"
        val compText = comps.joinToString("; ") { "${it.address} (MLS ${it.mlsId}, ${formatCurrency(it.pricePerSqft)}/sq ft)" }
        // The model's rationale is used only when its estimate was accepted; otherwise the text is
        // assembled from the comps and adjustments actually applied.
        val rationale = field("RATIONALE")?.takeIf { useAi && it.isNotBlank() }
            ?: ("${formatCurrency(estimate)} for $address rests on ${comps.size} comparable listing(s) in $place: " +
                "${compText.ifBlank { "none available" }}. The comps' ${formatCurrency(compPpsf * locationFactor)}/sq ft base was " +
                "adjusted for $condition condition (${signed(conditionFactor(condition) / 1.05)} vs. the comps), $beds bd / $baths ba against the comps' ${round1(compBeds)} / ${round1(compBaths)}, " +
                "a $yearBuilt build, ${if (lotSizeSqft > 0) "a $lotSizeSqft sq ft lot" else "no private lot"}, $propertyType and ${amenities.size} listed amenities.")
        // One formatter is shared by every compSale call in this valuation.
        val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.US)

        // Confidence starts at 74, 86 or 92 for zero, one, or two or more in-city listings, and
        // drops 2 when the computed estimate is used.
        return PropertyValuation(
            id = "VAL-" + UUID.randomUUID().toString().take(8),
            address = address,
            city = city,
            state = state,
            zipCode = zip,
            propertyType = propertyType,
            beds = beds,
            baths = baths,
            sqft = sqft,
            yearBuilt = yearBuilt,
            condition = condition,
            estimatedValue = estimate,
            lowRange = low,
            highRange = high,
            confidencePercent = (when (inCity.size) { 0 -> 74; 1 -> 86; else -> 92 }) - (if (useAi) 0 else 2),
            pricePerSqft = ppsf,
            capRatePercent = capRate,
            estimatedMonthlyRent = rent,
            appreciation12MoForecastPercent = forecast,
            marketHeatIndex = heat,
            daysOnMarketEstimate = dom,
            inventoryVelocity = "$monthsSupply months of supply",
            mortgageRateSensitivity = when {
                // Uses the same 2M and 800k thresholds as rateHit, so each label matches its
                // percentage.
                estimate > 2_000_000 -> "Low: jumbo and cash buyers; +1% rate trims buying power ~$rateHit%"
                estimate > 800_000 -> "Moderate: +1% rate trims buying power ~$rateHit%"
                else -> "High: +1% rate trims buying power ~$rateHit%"
            },
            aiRationale = rationale,
            comps = comps.mapIndexed { i, c -> compSale(c, i, zip, city, state, sqft, beds, ppsf, locationFactor / stateFactor(c.state), dateFormat) },
            schoolRating = match?.let { "${it.schoolRating}/10 (${it.city} MLS catchment)" } ?: "Not in MLS coverage; verify with district",
            walkScore = match?.keyFeatures?.firstNotNullOfOrNull { Regex("Walk Score (\\d+)").find(it)?.groupValues?.get(1)?.toInt() }
                ?: if (typeFactor(propertyType) < 1.0) 84 else 62,
            cashBuyerRatio = when {
                // Cash buyer bands break at 2M and 1M, unlike the 800k used for rate sensitivity.
                estimate > 2_000_000 -> 45
                estimate > 1_000_000 -> 32
                else -> 22
            },
            lotSizeSqft = lotSizeSqft,
            keyAmenities = amenities,
            topValueDrivers = listOfNotNull(
                "$condition condition (${signed(conditionFactor(condition) / 1.05)} vs. comparable listings)",
                "$beds bd / $baths ba across $sqft sq ft at ${formatCurrency(ppsf)}/sq ft",
                amenities.takeIf { it.isNotEmpty() }?.let { "Amenities: ${it.take(3).joinToString()}" },
                if (age <= 15) "Recent construction ($yearBuilt)" else null,
                if (lotSizeSqft > 7000) "Generous ${lotSizeSqft} sq ft lot" else null
            ),
            renovationRoiOpportunities = listOfNotNull(
                if (conditionFactor(condition) < 1.10) "Kitchen and primary bath renovation (~${formatCurrency(estimate * (1.10 / conditionFactor(condition) - 1))} added value)" else null,
                if (age > 20) "Energy retrofit: windows, heat pump and insulation (+2-3% equity)" else null,
                if (amenities.none { "solar" in it.lowercase() || "ev" in it.lowercase().split(" ") }) "Solar array and EV charger (+2% equity)" else null,
                if (lotSizeSqft >= 5000 && amenities.none { "adu" in it.lowercase() }) "ADU / backyard cottage on the ${lotSizeSqft} sq ft lot (+5-8% equity)" else null
            ).ifEmpty { listOf("Curb appeal and staging refresh (+1-2% on resale)") },
            microMarketHeadline = "$heat: ~$dom days on market, $monthsSupply months of supply in ${city.ifBlank { state }}"
        )
    }

    /**
     * 1.10 / 1.05 gives "+4.8%" and 0.88 / 1.05 gives "-16.2%"; negative values carry their own
     * minus sign.
     */
    private fun signed(f: Double) = (if (f >= 1) "+" else "") + "${round1((f - 1) * 100)}%"

    private fun compSale(
        c: MLSListing, index: Int, zip: String, city: String, state: String, sqft: Int, beds: Int,
        subjectPpsf: Double, marketScale: Double, dateFormat: SimpleDateFormat
    ): ComparableSale {
        // Distance is a fixed figure by how closely the comp's location matches, plus 0.3 miles
        // per rank: the third comp in the same city shows 1.5 + 0.6 = 2.1.
        val distance = when {
            c.zipCode == zip.trim() -> 0.4
            c.city.equals(city.trim(), true) -> 1.5
            c.state.equals(state.trim(), true) -> 12.0
            else -> 50.0
        } + index * 0.3
        // The sale date is placed the listing's days on market before today.
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -c.daysOnMarket) }.time
        // marketScale rescales the comp's price per sq ft to the subject's market before the
        // difference is taken. Similarity takes 40 points per 100% size gap (integer math), 5 per
        // bedroom and 15 for another city, then is clamped to 40..99.
        return ComparableSale(
            mlsId = c.mlsId,
            address = "${c.address}, ${c.city}",
            soldPrice = c.listPrice,
            sqft = c.sqft,
            beds = c.beds,
            baths = c.baths,
            daysOnMarket = c.daysOnMarket,
            distanceMiles = round1(distance),
            soldDate = dateFormat.format(date),
            priceDiffPercent = round1((c.pricePerSqft * marketScale / subjectPpsf - 1) * 100),
            similarityScore = (100 - abs(c.sqft - sqft) * 40 / sqft.coerceAtLeast(1) - abs(c.beds - beds) * 5 -
                if (c.city.equals(city.trim(), true)) 0 else 15).coerceIn(40, 99)
        )
    }

    // --- Address auto-detection ---

    suspend fun autoDetectSpecsFromAddress(address: String): ParsedPropertySpecs {
        // Expects "street, city, ST zip": "12 Pine St, Austin, TX 78701" gives street "12 Pine
        // St", city "Austin", state "TX" and zip "78701". Any missing part becomes blank.
        val parts = address.split(",").map { it.trim() }
        val street = parts.getOrElse(0) { "" }
        val city = parts.getOrElse(1) { "" }
        val stateZip = parts.getOrElse(2) { "" }.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val state = stateZip.getOrElse(0) { "" }.uppercase()
        val zip = stateZip.getOrElse(1) { "" }

        // A known listing wins outright, matched when the typed address contains the listing's
        // address, ignoring case.
        val listing = RealEstateRepository.mlsListings.value.firstOrNull { address.contains(it.address, ignoreCase = true) }
        if (listing != null) {
            // Listing specs are returned with year 2015 and Excellent condition, the same baseline
            // the valuation assumes for listings.
            return ParsedPropertySpecs(
                street = listing.address, city = listing.city, state = listing.state, zip = listing.zipCode,
                beds = listing.beds.toString(), baths = listing.baths.toString(), sqft = listing.sqft.toString(),
                lotSizeSqft = listing.lotSizeSqft.toString(), propertyType = listing.propertyType,
                yearBuilt = "2015", condition = "Excellent", amenities = listing.keyFeatures
            )
        }

        val reply = generateWithGemini(
            """
            Give the public-record specs of the home at $address.
            Reply with JSON only: {"beds": int, "baths": number, "sqft": int, "lotSizeSqft": int, "propertyType": string,
            "yearBuilt": int, "condition": string, "amenities": [string]}
            """.trimIndent()
        )
        // Keeps the text from the first '{' to the last '}'. With no braces, or with invalid JSON,
        // runCatching yields null.
        val json = runCatching { JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1)) }.getOrNull()
        // optInt and optDouble give 0 for a missing field, so the reply is accepted only when
        // beds, baths and sqft are all present and positive.
        if (json != null && json.optInt("beds") > 0 && json.optDouble("baths", 0.0) > 0 && json.optInt("sqft") > 0) {
            val list = json.optJSONArray("amenities")
            return ParsedPropertySpecs(
                street, city, state, zip, json.getInt("beds").toString(), json.getDouble("baths").toString(),
                json.getInt("sqft").toString(), json.optInt("lotSizeSqft", 0).toString(),
                json.optString("propertyType", "Single Family Home"), json.optInt("yearBuilt", 2000).toString(),
                json.optString("condition", "Good"), List(list?.length() ?: 0) { list!!.getString(it) }
            )
        }

        // "apt", "unit" or "suite" as whole words, or any "#", marks the address as a unit.
        val isUnit = Regex("(?i)(\\bapt\\b|\\bunit\\b|\\bsuite\\b|#)").containsMatchIn(street)
        // Typical specs of the nearest listings: same zip, else city, else state, else all; condos for a unit.
        val listings = RealEstateRepository.mlsListings.value
        // Takes the first non-empty group among same zip, same city and same state; when all are
        // empty, every listing is used.
        val near = listOf<(MLSListing) -> Boolean>({ it.zipCode == zip }, { it.city.equals(city, true) }, { it.state == state })
            .map { listings.filter(it) }.firstOrNull { it.isNotEmpty() } ?: listings
        // For units, only listings with the condo type factor (condo, apartment or loft) are kept,
        // unless none exist.
        val pool = near.filter { !isUnit || typeFactor(it.propertyType) == typeFactor("Condo") }.ifEmpty { near }
        fun typical(f: (MLSListing) -> Number) = pool.map { f(it).toDouble() }.average()
        // Averages are rounded to whole beds, half baths (2.3 becomes 2.5), 10 sq ft and 100 sq ft
        // of lot. The type is the most frequent in the pool.
        if (pool.isNotEmpty()) return ParsedPropertySpecs(
            street, city, state, zip, typical { it.beds }.roundToInt().toString(), ((typical { it.baths } * 2).roundToInt() / 2.0).toString(),
            ((typical { it.sqft } / 10).roundToInt() * 10).toString(), ((typical { it.lotSizeSqft } / 100).roundToInt() * 100).toString(),
            pool.groupingBy { it.propertyType }.eachCount().maxBy { it.value }.key, if (isUnit) "2008" else "1995", "Good", emptyList()
        )
        // These fixed specs apply only when there are no listings at all.
        return if (isUnit) {
            ParsedPropertySpecs(street, city, state, zip, "2", "2.0", "1150", "0", "Condo", "2008", "Good", emptyList())
        } else {
            ParsedPropertySpecs(street, city, state, zip, "3", "2.0", "1850", "6000", "Single Family Home", "1995", "Good", emptyList())
        }
    }

    // --- Follow-up email ---

    suspend fun generateFollowUpEmail(
        lead: Lead,
        neighborhood: String,
        trigger: CampaignTrigger,
        tone: EmailTone,
        customPrompt: String
    ): Pair<String, String> {
        // Falls back from the given neighborhood to the lead's target, then to a generic phrase.
        val area = neighborhood.ifBlank { lead.targetNeighborhood }.ifBlank { "your target neighborhood" }
        // The lead's chosen listing wins. Otherwise the pick is a listing inside the budget, whose
        // max is floored at the min, preferring one in the area.
        val listing = RealEstateRepository.mlsListings.value.let { all ->
            all.firstOrNull { it.mlsId == lead.interestedMlsId }
                ?: all.filter { it.listPrice in lead.budgetMin..lead.budgetMax.coerceAtLeast(lead.budgetMin) }
                    .minByOrNull { if (it.city.equals(area, true) || area.contains(it.city, true)) 0 else 1 }
        }
        val reply = generateWithGemini(
            """
            Write a ${tone.title.lowercase()} real estate follow-up email to ${lead.fullName} about: ${trigger.title}.
            Neighborhood: $area. Budget: ${formatCurrency(lead.budgetMin)} - ${formatCurrency(lead.budgetMax)}.
            ${listing?.let { "Property: ${it.address}, ${it.city} at ${formatCurrency(it.listPrice)}." }.orEmpty()}
            ${if (customPrompt.isNotBlank()) "Agent instructions: $customPrompt" else ""}
            Respond as SUBJECT: <subject line> then BODY: <email body>.
            """.trimIndent()
        )
        // Both markers must be present; the subject is the text between them and the body all text
        // after BODY:, and both must be non-blank.
        if ("SUBJECT:" in reply && "BODY:" in reply) {
            val subject = reply.substringAfter("SUBJECT:").substringBefore("BODY:").trim()
            val body = reply.substringAfter("BODY:").trim()
            if (subject.isNotBlank() && body.isNotBlank()) return subject to body
        }

        // The first name is the text before the first space; when that is blank, the full name is
        // used.
        val first = lead.fullName.trim().substringBefore(" ").ifBlank { lead.fullName }
        // Only the {{TargetNeighborhood}} placeholder is filled in the trigger's default subject.
        val baseSubject = trigger.defaultSubject.replace("{{TargetNeighborhood}}", area)
        val subject = when (tone) {
            EmailTone.URGENT -> "Time-sensitive: $baseSubject"
            EmailTone.ANALYTICAL -> "$baseSubject (market data inside)"
            else -> baseSubject
        }
        val property = listing?.let { "${it.address} in ${it.city} (${it.beds} bd / ${it.baths} ba, ${it.sqft} sq ft, ${formatCurrency(it.listPrice)})" }
            ?: "a home in $area"
        // The when covers every CampaignTrigger with no else branch, so a new trigger needs a line
        // here.
        val triggerLine = when (trigger) {
            CampaignTrigger.NEW_MLS_MATCH -> "A new listing just matched your search: $property."
            // "From" names the original price only when it is higher than the current one.
            CampaignTrigger.PRICE_DROP_ALERT -> "The price has just come down on $property" +
                (listing?.takeIf { it.originalPrice > it.listPrice }?.let { ", from ${formatCurrency(it.originalPrice)}" } ?: "") + "."
            CampaignTrigger.OPEN_HOUSE_INVITE -> "I'd like to invite you to a private preview of $property before the public open house."
            CampaignTrigger.OFF_MARKET_PREVIEW -> "An off-market opportunity in $area is coming up before it reaches the MLS: $property."
            CampaignTrigger.POST_VIEWING_FOLLOWUP -> "Thank you for touring $property. I'd love to hear what stood out to you."
            CampaignTrigger.COLD_LEAD_REACTIVATION -> "The market in $area has shifted since we last spoke, and your ${formatCurrency(lead.budgetMax)} budget now reaches further."
            CampaignTrigger.OFFER_STRATEGY -> "I've prepared an offer strategy for $property, built on recent comparable listings."
            CampaignTrigger.CUSTOM_AI_PROMPT -> "I wanted to follow up on your search in $area."
        }
        val financing = if (lead.preApproved) {
            "Your pre-approval${lead.preApprovalLender.takeIf { it.isNotBlank() }?.let { " with $it" }.orEmpty()} for ${formatCurrency(lead.preApprovalAmount)} puts you in a strong position."
        } else "If it helps, I can connect you with a lender to get pre-approved before we write an offer."
        // Null when there are no listings, because the average of an empty list is NaN.
        val ppsf = RealEstateRepository.mlsListings.value.map { it.pricePerSqft }.average().takeIf { !it.isNaN() }
        // No else branch, so every EmailTone needs its own greeting, tone line and closing here.
        val (greeting, toneLine, closing) = when (tone) {
            EmailTone.PROFESSIONAL -> Triple("Dear ${lead.fullName},", "I would welcome the opportunity to discuss next steps at your convenience.", "Best regards,")
            EmailTone.WARM -> Triple("Hi $first,", "No pressure at all; I'm here whenever you'd like to talk it through over coffee.", "Warmly,")
            EmailTone.URGENT -> Triple("$first,", "Homes like this are going under contract within days. Reply today and I'll hold a showing slot for you.", "Talk soon,")
            EmailTone.ANALYTICAL -> Triple(
                "Hello $first,",
                "By the numbers: your range is ${formatCurrency(lead.budgetMin)} to ${formatCurrency(lead.budgetMax)}" +
                    (ppsf?.let { ", and current MLS listings average ${formatCurrency(it)} per sq ft" } ?: "") + ".",
                "Regards,"
            )
        }
        // Parts are joined with blank lines; the custom note is dropped when blank, and "Your
        // agent" signs when no agent is assigned.
        val body = listOfNotNull(
            greeting,
            triggerLine,
            financing,
            customPrompt.trim().takeIf { it.isNotEmpty() }?.let { "Also worth noting: $it" },
            toneLine,
            "$closing\n${lead.assignedAgent.ifBlank { "Your agent" }}"
        ).joinToString("\n\n")
        return subject to body
    }

    // --- Closing documents ---

    suspend fun generateClosingDocumentContent(
        type: DocumentType,
        clientName: String,
        propertyAddress: String,
        purchasePrice: Double,
        earnestMoney: Double,
        closingDays: Int,
        customStipulations: String
    ): String {
        // The formatted price is reused in the prompt and in the reply check, so both use the same
        // text.
        val price = formatCurrency(purchasePrice)
        val earnest = formatCurrency(earnestMoney)
        val reply = generateWithGemini(
            """
            You are a real estate transaction coordinator drafting a closing document.
            Document: ${type.title} (${type.shortCode})
            Client: $clientName
            Property: $propertyAddress
            Purchase price: $price; earnest money: $earnest; closing in $closingDays days.
            Stipulations: ${customStipulations.ifBlank { "none" }}
            Return the full document text.
            """.trimIndent()
        )
        // A reply is the document asked for only when it carries the property and the price.
        if (propertyAddress.isNotBlank() && reply.contains(propertyAddress, ignoreCase = true) && reply.contains(price)) return reply.trim()

        val dates = SimpleDateFormat("MMMM d, yyyy", Locale.US)
        val today = Calendar.getInstance()
        // A clone is advanced so that today keeps the preparation date.
        val closingDate = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, closingDays) }
        // A zero or negative price gives 0.0 instead of dividing by zero; 25_000 on 500_000 gives
        // 5.0.
        val earnestPct = if (purchasePrice > 0) round1(earnestMoney / purchasePrice * 100) else 0.0
        // Every DocumentType needs a branch here, since the when has no else.
        val clauses = when (type) {
            DocumentType.PURCHASE_AGREEMENT -> listOf(
                "Buyer $clientName agrees to purchase the Property for $price, subject to the terms below.",
                "Earnest money of $earnest is due to escrow within 3 business days of mutual acceptance.",
                "Inspection and financing contingencies expire 10 and 21 days after acceptance."
            )
            DocumentType.CMA_REPORT -> listOf(
                "Prepared for $clientName: market analysis of the Property with an indicated value of $price.",
                "Comparable listings were selected by location, size, bedrooms and condition.",
                "A suggested deposit of $earnest reflects current offer norms for this price band."
            )
            DocumentType.PROPERTY_DISCLOSURE -> listOf(
                "Seller discloses known material facts about the Property to $clientName.",
                "Structural, water intrusion, environmental and title matters are disclosed to the best of Seller's knowledge.",
                "Buyer may rescind within 3 business days of receiving this addendum."
            )
            DocumentType.ESCROW_CLOSING_CHECKLIST -> listOf(
                "[ ] Earnest money of $earnest deposited with escrow",
                "[ ] Inspection, appraisal and loan approval completed",
                "[ ] Final walkthrough and signing; funds of $price wired before recording"
            )
            DocumentType.REPRESENTATION_AGREEMENT -> listOf(
                "$clientName appoints the broker as exclusive buyer's agent for the purchase of the Property or similar homes.",
                "The term runs $closingDays days from signing; compensation is due only on a closed purchase.",
                "The broker will disclose all known material facts and represent the client's interests in negotiation."
            )
        }
        // The final signature line uses append, so the text ends without a trailing newline.
        return buildString {
            appendLine("${type.title.uppercase()} (${type.shortCode})")
            appendLine("Prepared ${dates.format(today.time)}")
            appendLine()
            appendLine("Client: $clientName")
            appendLine("Property: $propertyAddress")
            appendLine("Purchase Price: $price")
            appendLine("Earnest Money: $earnest ($earnestPct% of price)")
            appendLine("Closing Period: $closingDays days (on or before ${dates.format(closingDate.time)})")
            appendLine()
            // Clauses are numbered from 1.
            clauses.forEachIndexed { i, c -> appendLine("${i + 1}. $c") }
            appendLine()
            appendLine("Special Stipulations:")
            appendLine(customStipulations.ifBlank { "None." })
            appendLine()
            appendLine("Client signature: ______________________   Date: __________")
            append("Broker signature: ______________________   Date: __________")
        }
    }
}
