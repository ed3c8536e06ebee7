/*
 * Calls GeminiService's suspend functions directly through runBlocking. The tests check properties
 * of the output rather than exact text: valuation ranges and how value moves with size and
 * location, and address parsing into specs. They also check follow-up email wording by trigger,
 * tone and extra prompt, and the fields of a generated closing document. The last test goes
 * through EstateViewModel instead. Its step rewrite only shows up after the Robolectric main
 * looper is idled.
 */
package com.example

import android.os.Looper
import com.example.data.GeminiService
import com.example.model.CampaignTrigger
import com.example.model.DocumentType
import com.example.model.EmailTone
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.example.ui.EstateViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeminiServiceTest {
    /**
     * Fields are positional in Lead's constructor; the email test relies on the full name "Priya
     * Raman" appearing in the body.
     */
    private val lead = Lead(
        "LEAD-GS-1", "Priya Raman", "priya@example.com", "555-0100", LeadStage.CONTACTED, LeadTemperature.HOT,
        900_000.0, 1_800_000.0, "Magnolia", true, "Harbor Bank", 1_500_000.0, "Marcus Vance", ""
    )

    /**
     * Fixes every Miami condo input except square footage, so two calls differ only in size.
     */
    private fun miami(sqft: Int) = runBlocking {
        GeminiService.predictValuationAndTrends("1200 Brickell Bay Dr", "Miami", "FL", "33131", 2, 2.0, sqft,
            "Condo", 2015, "Good", 0, emptyList())
    }

    @Test fun valuationUsesSpecsLocationAndComps() {
        // A large, newly built Bellevue house with lot and features, to be compared with a 1650
        // sqft Miami condo.
        val bellevue = runBlocking {
            GeminiService.predictValuationAndTrends("10442 SE 18th St", "Bellevue", "WA", "98004", 4, 3.5, 3450,
                "Single Family Home", 2021, "Luxury Renovated", 9800, listOf("Chef's Kitchen", "Smart Home"))
        }
        val small = miami(1650)
        for (v in listOf(bellevue, small)) {
            // For both properties the low and high range must strictly bracket the estimate.
            assertTrue(v.lowRange < v.estimatedValue && v.estimatedValue < v.highRange)
            assertTrue(v.comps.isNotEmpty() && v.estimatedMonthlyRent > 0 && v.aiRationale.isNotBlank())
        }
        // Comparables must not include the subject address itself.
        assertTrue(bellevue.comps.none { it.address.startsWith("10442 SE 18th St") })
        // Specs and location together must put the Bellevue house above twice the small condo.
        assertTrue(bellevue.estimatedValue > 2 * small.estimatedValue)
        // With every other input equal, 2400 sqft must be valued above 1650 sqft.
        assertTrue(miami(2400).estimatedValue > small.estimatedValue)
    }

    @Test fun autoDetectFillsListingSpecsOrSplitsAddress() = runBlocking {
        // The address of a known listing returns that listing's beds, baths, area, city and zip,
        // all as strings.
        val seattle = GeminiService.autoDetectSpecsFromAddress("2841 42nd Ave W, Seattle, WA 98199")
        assertEquals(listOf("3", "2.5", "2620", "Seattle", "98199"), listOf(seattle.beds, seattle.baths, seattle.sqft, seattle.city, seattle.zip))
        // An address with no listing falls back to splitting the comma-separated parts into
        // street, city, state and zip, while still estimating a positive area.
        val other = GeminiService.autoDetectSpecsFromAddress("77 Ocean Dr, Miami Beach, FL 33139")
        assertEquals(listOf("77 Ocean Dr", "Miami Beach", "FL", "33139"), listOf(other.street, other.city, other.state, other.zip))
        assertTrue(other.sqft.toInt() > 0)
        // Another street in the same city gets the same beds, baths, area, lot size and type.
        val nearSeattle = GeminiService.autoDetectSpecsFromAddress("900 Pine St, Seattle, WA 98101")
        assertEquals(listOf("3", "2.5", "2620", "6200", "Craftsman Modern"), listOf(nearSeattle.beds, nearSeattle.baths, nearSeattle.sqft, nearSeattle.lotSizeSqft, nearSeattle.propertyType))
        // An address carrying a unit number comes back with lot size "0".
        val kirklandUnit = GeminiService.autoDetectSpecsFromAddress("55 Market St Unit 4, Kirkland, WA 98033")
        assertEquals(listOf("2", "2.0", "1380", "0"), listOf(kirklandUnit.beds, kirklandUnit.baths, kirklandUnit.sqft, kirklandUnit.lotSizeSqft))
    }

    @Test fun followUpEmailFollowsLeadTriggerToneAndPrompt() = runBlocking {
        // The Pair destructures into subject and body.
        val (subject, body) = GeminiService.generateFollowUpEmail(lead, "Magnolia", CampaignTrigger.OFF_MARKET_PREVIEW, EmailTone.PROFESSIONAL, "")
        assertTrue(subject.contains("Off-Market Opportunity in Magnolia") && body.contains("Priya Raman"))
        val warm = GeminiService.generateFollowUpEmail(lead, "Magnolia", CampaignTrigger.OFF_MARKET_PREVIEW, EmailTone.WARM, "").second
        // Changing only the tone must change the body.
        assertNotEquals(body, warm)
        val prompted = GeminiService.generateFollowUpEmail(lead, "Magnolia", CampaignTrigger.OFF_MARKET_PREVIEW, EmailTone.PROFESSIONAL, "the new light rail stop").second
        // The extra prompt text must show up in the body. The unprompted body has no "light rail",
        // so the phrase can only have come from the prompt.
        assertTrue(prompted.contains("the new light rail stop") && !body.contains("light rail"))
    }

    @Test fun closingDocumentHoldsItsFields() = runBlocking {
        // "Tate" also occurs in the prompt, so the model's echo of it must not pass as the document.
        val text = GeminiService.generateClosingDocumentContent(DocumentType.PURCHASE_AGREEMENT, "Tate",
            "2841 42nd Ave W, Seattle WA", 1_250_000.0, 37_500.0, 45, "Seller pays HOA transfer fee")
        // Each expected part doubles as the assertion message, so a failure names what is missing.
        // Amounts must show thousands separators and the closing period must read "45 days".
        for (part in listOf("Residential Purchase Agreement".uppercase(), "RPA-2026", "Client: Tate", "2841 42nd Ave W",
            "$1,250,000", "$37,500", "45 days", "Seller pays HOA transfer fee")) assertTrue(part, text.contains(part))
    }

    @Test fun aiEnhanceRewritesActiveSequenceStep() {
        // A fresh view model starts with an active sequence; the test rewrites its first step.
        val vm = EstateViewModel()
        val step = vm.activeSequence.value!!.steps.first()
        vm.aiEnhanceStepTemplate(step, "mention twilight tours")
        // Runs the posted work on the main looper so the rewrite completes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The original step keeps its old subject, so the rewritten step is read back from the
        // sequence by its id.
        val updated = vm.activeSequence.value!!.steps.first { it.id == step.id }
        assertTrue(updated.subjectLine != step.subjectLine && updated.subjectLine.contains("Twilight Tours", true))
        // The {{ClientName}} placeholder has to survive the rewrite next to the prompt text.
        assertTrue(updated.body.contains("twilight tours") && updated.body.contains("{{ClientName}}"))
        // The busy flag must be cleared once the rewrite has finished.
        assertFalse(vm.isAiEnhancingStep.value)
    }
}
