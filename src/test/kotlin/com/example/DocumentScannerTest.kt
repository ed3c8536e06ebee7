/*
 * Drives the scanner end to end under Robolectric. Each test puts a camera payload in the system
 * property estate.camera.capture, opens the scanner and presses capture. It then acts on the
 * result the app builds from that text. Sign QR payloads are matched against the MLS listings held
 * by RealEstateRepository. Document payloads are parsed into fields and filed into its document
 * list. Results are read back through the activity's EstateViewModel, and the property is cleared
 * after every test.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.data.RealEstateRepository
import com.example.model.DocumentType
import com.example.ui.EstateViewModel
import com.example.ui.MainTab
import com.example.ui.scanner.ScannerMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentScannerTest {
    /**
     * Launches MainActivity for every test; all node lookups, clicks and waits go through this
     * rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value: each read asks the provider scoped to the running
     * activity, so it returns the same view model instance the UI is bound to.
     */
    private val vm get() = ViewModelProvider(rule.activity)[EstateViewModel::class.java]

    /**
     * A system property is process-wide, so clearing it keeps a later scanner session in another
     * test from capturing this test's payload.
     */
    @After fun clearCapture() { System.clearProperty("estate.camera.capture") }

    /**
     * The default mode opens the scanner through the top bar QR button. Any other mode value opens
     * the DOCUMENT scanner directly through the view model on the UI thread.
     */
    private fun capture(payload: String, waitFor: String, mode: ScannerMode = ScannerMode.PROPERTY_SIGN_QR) {
        // Set before the scanner opens, so the capture that follows reads this payload.
        System.setProperty("estate.camera.capture", payload)
        if (mode == ScannerMode.PROPERTY_SIGN_QR) rule.onNodeWithTag("top_bar_qr_scanner_btn").performClick()
        else rule.runOnUiThread { vm.openScanner(ScannerMode.DOCUMENT) }
        // The capture button is clicked only after this placeholder text shows that the scanner
        // screen is up.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Camera preview unavailable").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("scanner_capture_btn").performClick()
        // A substring match lets callers pass a fragment of a longer message, such as "Missing
        // fields: purchase price".
        rule.waitUntil(5_000) { rule.onAllNodesWithText(waitFor, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun signQrOpensListingInMls() {
        capture("https://example.test/listing?mls=NWMLS-2091845", "Open listing")
        rule.onNodeWithText("Open listing").performScrollTo().performClick()
        // Opening goes through view model state, so the test waits until the MLS tab is selected
        // and the inspected listing carries the scanned id.
        rule.waitUntil(5_000) { vm.selectedTab.value == MainTab.MLS && vm.inspectingMlsListing.value?.mlsId == "NWMLS-2091845" }
        // The scanner must also close once the listing is opened.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Camera preview unavailable").fetchSemanticsNodes().isEmpty() }
        // The listing's address has to be on screen after the scanner closes.
        assertTrue(rule.onAllNodesWithText("2841 42nd Ave W", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun signQrRunsValuation() {
        capture("https://example.test/listing?mls=NWMLS-2091845", "Run valuation")
        rule.onNodeWithText("Run valuation").performScrollTo().performClick()
        // Running a valuation switches to the VALUATION tab, with the form's address filled from
        // the scanned listing.
        rule.waitUntil(5_000) { vm.selectedTab.value == MainTab.VALUATION && vm.valuationForm.value.address == "2841 42nd Ave W" }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("2841 42nd Ave W", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun unknownCodeIsRefused() {
        // An id with no matching listing yields a refusal message, and no action to open a listing
        // is offered.
        capture("https://example.test/listing?mls=NOPE-0000001", "No MLS listing matches this code")
        assertTrue(rule.onAllNodesWithText("Open listing").fetchSemanticsNodes().isEmpty())
    }

    @Test fun purchaseAgreementPageIsFiled() {
        // The count is taken before capture so that filing shows up as growth by exactly one.
        val before = RealEstateRepository.documents.value.size
        capture(
            "Document Type: Purchase Agreement\nBuyer: Test Buyer Q\nProperty Address: 12 Test St, Seattle WA\n" +
                "Purchase Price: \$900,000\nEarnest Money: \$27,000\nClosing Days: 30", "File document", ScannerMode.DOCUMENT
        )
        rule.onNodeWithText("File document").performScrollTo().performClick()
        rule.waitUntil(5_000) { RealEstateRepository.documents.value.size == before + 1 }
        // Reading first() as the new document relies on new filings being placed at the head of
        // the list.
        val doc = RealEstateRepository.documents.value.first()
        assertEquals("Test Buyer Q", doc.clientName)
        assertEquals(DocumentType.PURCHASE_AGREEMENT, doc.type)
        // The page text "$900,000" must be parsed to 900000.0; the delta of 0.01 absorbs
        // floating-point error.
        assertEquals(900_000.0, doc.purchasePrice, 0.01)
        // Filing also moves the app to the DOCS_MARKETING tab.
        assertEquals(MainTab.DOCS_MARKETING, vm.selectedTab.value)
    }

    @Test fun pageWithoutPriceIsRefused() {
        // This is the same kind of page without a Purchase Price line. The parser must name the
        // missing field and offer no File document button.
        capture("Document Type: Purchase Agreement\nBuyer: Test Buyer R\nProperty Address: 14 Test St\nEarnest Money: \$1,000\nClosing Days: 30",
            "Missing fields: purchase price", ScannerMode.DOCUMENT)
        assertTrue(rule.onAllNodesWithText("File document").fetchSemanticsNodes().isEmpty())
    }
}
