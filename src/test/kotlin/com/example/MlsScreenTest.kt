/*
 * Exercises the MLS tab through the Compose UI: free-text search, the status filter, listing
 * detail, and three detail actions that hand a listing to other screens. It also covers the
 * empty-result message and the QR button. The search and runAction helpers chain steps in the
 * order the UI needs them: tab, search field, listing card, then action button. Expectations are
 * built on the addresses of the repository's sample listings.
 */
package com.example

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.ui.EstateViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * These addresses belong to neither Kirkland nor the pending status, so they serve as negative
     * checks in the filter tests.
     */
    private val others = listOf("10442 SE 18th St", "2841 42nd Ave W", "7815 NE 14th St")

    /**
     * The search field only appears after the tab switch composes, so the test waits for it before
     * typing.
     */
    private fun search(text: String) {
        rule.onNodeWithTag("nav_tab_mls").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("mls_search_field").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("mls_search_field").performTextInput(text)
        // Lets the filter recompose before callers look at the list.
        rule.waitForIdle()
    }

    /**
     * Tags are built from the id and the action name; for example, action "valuation" clicks
     * "mls_detail_valuation_btn". The helper then waits for a node on the target screen that
     * matches expect.
     */
    private fun runAction(mlsId: String, action: String, expect: SemanticsMatcher) {
        search(mlsId)
        rule.onNodeWithTag("mls_listing_card_$mlsId").performClick()
        rule.onNodeWithTag("mls_detail_${action}_btn").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(expect).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Substring match with a five-second limit, so expected text can be part of a longer label.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun searchByCityShowsOnlyThatCity() {
        // The lower-case query still finds the Kirkland listings, so the match must ignore case.
        search("kirkland")
        listOf("1208 Lake Washington Blvd", "410 7th Ave S").forEach {
            // Scrolling to each address proves it is in the lazy list even when it starts off
            // screen.
            rule.onNodeWithTag("mls_listing_list").performScrollToNode(hasText(it))
        }
        // The address is the failure message, naming which out-of-city listing leaked through.
        others.forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
    }

    @Test fun pendingFilterShowsOnlyPendingListing() {
        rule.onNodeWithTag("nav_tab_mls").performClick()
        // Only the PENDING chip is applied, so the remaining listings must disappear from the
        // list.
        rule.onNodeWithTag("mls_status_chip_PENDING").performScrollTo().performClick()
        waitForText("1208 Lake Washington Blvd")
        (others + "410 7th Ave S").forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
    }

    @Test fun openingListingShowsItsDetail() {
        search("NWMLS-2078910")
        rule.onNodeWithTag("mls_listing_card_NWMLS-2078910").performClick()
        // Key features render with a "• " prefix, and the description is matched by a fragment.
        rule.onNodeWithTag("mls_detail_list").performScrollToNode(hasText("• Deep Water Moorage"))
        rule.onNodeWithTag("mls_detail_list").performScrollToNode(hasText("Unmatched Lake Washington", substring = true))
    }

    @Test fun runValuationFillsValuationForm() {
        // Matches an editable field holding the listing address on the valuation screen.
        runAction("NWMLS-2095510", "valuation", hasSetTextAction() and hasText("410 7th Ave S", substring = true))
        // The form keeps lot size as text; this listing must carry over as "0".
        assertEquals("0", ViewModelProvider(rule.activity)[EstateViewModel::class.java].valuationForm.value.lotSizeSqft)
    }

    @Test fun mortgageActionOpensMortgageForListing() =
        runAction("NWMLS-2091845", "mortgage", hasTestTag("mortgage_address") and hasText("2841 42nd Ave W", substring = true))

    @Test fun emailActionOpensCampaignComposerWithListing() =
        runAction("NWMLS-2099301", "email", hasTestTag("campaign_listing_picker") and hasText("7815 NE 14th St", substring = true))

    @Test fun searchWithoutMatchesSaysSo() {
        search("zzzz")
        waitForText("No listings match")
        // When nothing matches, the message replaces the list rather than showing an empty one.
        assertTrue(rule.onAllNodesWithTag("mls_listing_list").fetchSemanticsNodes().isEmpty())
    }

    @Test fun qrButtonOpensScanner() {
        rule.onNodeWithTag("nav_tab_mls").performClick()
        rule.onNodeWithTag("mls_scan_qr_btn").performClick()
        // Opening is checked through the view model's flag rather than through scanner UI.
        rule.waitUntil(5_000) { ViewModelProvider(rule.activity)[EstateViewModel::class.java].showDocumentScanner.value }
    }
}
