/*
 * Drives the valuation tab of MainActivity through Compose test tags: presets, edited inputs, an
 * amenity chip, MLS auto-detect, chart controls, and the buttons that switch tabs. Every lookup
 * goes through node(), which scrolls the lazy valuation list until the tagged item is composed;
 * text() then reads that node's visible text. Results arrive asynchronously, so checks poll with
 * waitText or waitUntil for up to 10 seconds. @Before waits for the first estimate, so each test
 * starts from a computed value.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.data.RealEstateRepository
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValuationScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Off-screen items of a lazy list are not composed, so the list is scrolled to the tag first;
     * the node itself is then scrolled into view.
     */
    private fun node(tag: String) = rule.onNodeWithTag("valuation_list").performScrollToNode(hasTestTag(tag))
        .let { rule.onNodeWithTag(tag).performScrollTo() }
    /**
     * Several text values on one node are joined with ", "; a node without a Text property throws
     * here.
     */
    private fun text(tag: String) = node(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    private fun waitText(tag: String, ok: (String) -> Boolean) =
        rule.waitUntil(10_000) { runCatching { ok(text(tag)) }.getOrDefault(false) }

    /**
     * A leading "$" marks the first estimate as computed.
     */
    @Before fun initialValuation() = waitText("valuation_estimate") { it.startsWith("$") }

    @Test fun presetsChangeEstimate() {
        node("valuation_preset_0").performClick()
        // The result address, not the estimate, shows that this preset's run has finished; only
        // then is the estimate read.
        waitText("valuation_result_address") { it.startsWith("10442 SE 18th St") }
        val first = text("valuation_estimate")
        node("valuation_preset_1").performClick()
        waitText("valuation_result_address") { it.startsWith("1428 Elm Creek Rd") }
        assertNotEquals(first, text("valuation_estimate"))
    }

    @Test fun editedSqftChangesEstimate() {
        val before = text("valuation_estimate")
        // performTextReplacement replaces the whole field, so 5200 is not appended to the old
        // value.
        node("valuation_sqft_input").performTextReplacement("5200")
        node("run_valuation_btn").performClick()
        // The estimate only has to change; its new value is not checked.
        waitText("valuation_estimate") { it != before }
    }

    @Test fun amenityChipToggles() {
        // The chip starts unselected and flips on each click; once it is in view, plain lookups
        // do.
        node("amenity_chip_Home Office").assertIsNotSelected().performClick()
        rule.onNodeWithTag("amenity_chip_Home Office").assertIsSelected().performClick()
        rule.onNodeWithTag("amenity_chip_Home Office").assertIsNotSelected()
    }

    @Test fun autoDetectFillsSpecsFromMls() {
        node("valuation_address_input").performTextReplacement("2841 42nd Ave W, Seattle, WA 98199")
        node("valuation_autodetect_btn").performClick()
        // The assert throws until auto-detect fills the field, and runCatching turns each throw
        // into another try; 2620 sqft and 3 beds are the figures expected for that address.
        rule.waitUntil(10_000) { runCatching { node("valuation_sqft_input").assert(hasText("2620")) }.isSuccess }
        node("valuation_beds_input").assert(hasText("3"))
    }

    @Test fun chartMetricAndTimeframeChangeFigures() {
        val point = text("trend_selected_point")
        val range = text("trend_range")
        // Switching the metric must change the selected point's figure, and switching the
        // timeframe must change the range text.
        node("trend_metric_PRICE_PER_SQFT").performClick()
        assertNotEquals(point, text("trend_selected_point"))
        node("trend_timeframe_ONE_YEAR").performClick()
        assertNotEquals(range, text("trend_range"))
    }

    @Test fun opensMortgageCalculator() {
        node("open_mortgage_btn").performClick()
        rule.onNodeWithTag("nav_tab_mortgage").assertIsSelected()
    }

    @Test fun generatesCmaDocument() {
        // No preset has this address, so seeing it in the result proves the result comes from this
        // run.
        node("valuation_address_input").performTextReplacement("77 Quill Test Ln, Tacoma, WA 98402")
        node("run_valuation_btn").performClick()
        waitText("valuation_result_address") { it.startsWith("77 Quill Test Ln") }
        node("generate_cma_btn").performClick()
        rule.onNodeWithTag("nav_tab_docs").assertIsSelected()
        rule.waitUntil(10_000) {
            // The true argument searches the unmerged tree, so text inside merged items is found;
            // substring allows more text after the address.
            rule.onAllNodes(hasText("Comparative Market Analysis (CMA) - 77 Quill Test Ln", substring = true), true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The regex needs a dollar amount with thousands separators followed by a comma, such as
        // "AI Valuation of $1,234,000,".
        assertTrue(RealEstateRepository.documents.value.first().plainTextContent.contains(Regex("AI Valuation of \\$\\d{1,3}(,\\d{3})+,")))
    }
}
