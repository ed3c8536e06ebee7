/*
 * Covers the mortgage screen and the MortgageCalculator behind it. The UI tests type into tagged
 * inputs and read tagged result rows, starting from the screen's defaults: price 850000, 20% down,
 * 6.625% and 30 years. The extra-payment and budget tests compute their expected figures with
 * MortgageCalculator from those same inputs, so they follow calculator changes. The unit tests at
 * the end call calculate directly for the PMI, zero-rate, extra-payment and tax rules.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.example.data.RealEstateRepository
import com.example.model.LoanTermType
import com.example.ui.EstateViewModel
import com.example.ui.components.formatCurrency
import com.example.util.MortgageCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MortgageCalculatorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Switches to the mortgage tab; every UI test starts here.
     */
    private fun open() = rule.onNodeWithTag("nav_tab_mortgage").performClick()
    /**
     * Scrolls the field into view, then replaces its whole content so the typed value never merges
     * with the default.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    @Test fun defaultLoanShowsTotalAndNoPmi() {
        open()
        // Rate and term are changed first and then set back. The final figures prove the outputs
        // are recomputed from current inputs.
        type("mortgage_rate_input", "7.5")
        rule.onNodeWithTag("mortgage_term_YEARS_15").performScrollTo().performClick()
        type("mortgage_price_input", "850000")
        type("mortgage_down_input", "20")
        type("mortgage_rate_input", "6.625")
        rule.onNodeWithTag("mortgage_term_YEARS_30").performScrollTo().performClick()
        // Worked numbers: 850000 at 20% down is a 680000 loan. At 6.625%/12 over 360 months that
        // gives about $4,354 principal and interest.
        rule.onNodeWithTag("mortgage_pi_row").performScrollTo().assertTextContains("$4,354", substring = true)
        // 4,354 principal and interest plus 815 tax plus 140 comes to 5,309 after rounding; no PMI
        // is added at 20% down.
        rule.onNodeWithTag("mortgage_total_monthly").assertTextEquals("Total monthly: $5,309")
        // At exactly 20% down the PMI row is not composed at all.
        rule.onNodeWithTag("mortgage_pmi_row").assertDoesNotExist()
    }

    @Test fun lowDownPaymentAddsPmi() {
        open()
        type("mortgage_down_input", "10")
        // 10% down leaves a 765000 loan; 765000 × 0.75% / 12 = 478.125, shown as $478.
        rule.onNodeWithTag("mortgage_pmi_row").performScrollTo().assertTextContains("$478", substring = true)
    }

    @Test fun jurisdictionChangesTax() {
        open()
        // The default tax is 850000 × 1.15% / 12 ≈ 814.6, shown as $815.
        rule.onNodeWithTag("mortgage_tax_row").performScrollTo().assertTextContains("$815", substring = true)
        rule.onNodeWithTag("mortgage_jurisdiction_4").performScrollTo().performClick()
        rule.onNodeWithText("Tax jurisdiction: Cook County (Chicago) (IL)").assertExists()
        // Jurisdiction 4 switches the label and applies its own tax rate to the same price.
        rule.onNodeWithTag("mortgage_tax_row").performScrollTo().assertTextContains("$1,523", substring = true)
    }

    @Test fun pickingClientUsesPreApproval() {
        open()
        // The client picker lists leads. The name is matched in the unmerged tree because the row
        // merges its children's semantics.
        rule.onNodeWithTag("mortgage_client_button").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Sophia Zhang", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sophia Zhang", useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithTag("mortgage_client_done").performClick()
        rule.onNodeWithTag("mortgage_client_name").assertTextEquals("Client: Sophia Zhang")
        // The price field takes the client's pre-approval. At 20% down, 1850000 × 0.8 gives the
        // $1,480,000 loan.
        rule.onNodeWithTag("mortgage_price_input").assertTextContains("1850000")
        rule.onNodeWithTag("mortgage_loan_row").performScrollTo().assertTextContains("$1,480,000", substring = true)
    }

    @Test fun extraPaymentShowsSavings() {
        open()
        type("mortgage_extra_input", "500")
        // The expected number of months comes from the calculator with the defaults plus the typed
        // extra of 500.
        val months = MortgageCalculator.calculate(850000.0, 20.0, 6.625, extraMonthlyPayment = 500.0).monthsSavedWithExtraPayment
        rule.onNodeWithTag("mortgage_extra_savings").performScrollTo().assertTextContains("$months months saved", substring = true)
    }

    @Test fun summaryIsSharedAsPlainText() {
        // Opening from a listing gives the summary a "Subject Property" line.
        ViewModelProvider(rule.activity)[EstateViewModel::class.java].openMortgageForMls(RealEstateRepository.mlsListings.value.first())
        open()
        rule.onNodeWithTag("mortgage_summary_button").performScrollTo().performClick()
        rule.onNodeWithTag("mortgage_share_button").performClick()
        // Robolectric's shadow records the chooser intent instead of starting another activity.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("TOTAL MONTHLY PAYMENT") && text.contains("\nSubject Property: "))
        // The shared text must carry no indented lines.
        assertTrue(text.lines().none { it.startsWith(" ") })
        val shown = rule.onNodeWithTag("mortgage_summary_text").fetchSemanticsNode().config[SemanticsProperties.Text]
        // What the screen shows must be exactly the text that is shared.
        assertEquals(text, shown.joinToString("") { it.text })
    }

    @Test fun budgetShowsMaxPrice() {
        open()
        type("mortgage_budget_input", "6000")
        // The arguments mirror the screen defaults, so the shown max price must equal this call's
        // result.
        val max = MortgageCalculator.calculateAffordabilityMaxPrice(6000.0, 20.0, 6.625, 30, 1.15, 140.0, 0.0)
        rule.onNodeWithTag("mortgage_max_price").performScrollTo().assertTextEquals("Max price: ${formatCurrency(max)}")
    }

    @Test fun zeroRateIsStraightLine() {
        // At zero interest the 240000 loan is repaid evenly over 360 months, 666.67 a month.
        assertEquals(240000.0 / 360, MortgageCalculator.calculate(300000.0, 20.0, 0.0).monthlyPrincipalAndInterest, 1e-9)
    }

    @Test fun pmiOnlyBelowTwentyPercentAndWhenEnabled() {
        val low = MortgageCalculator.calculate(500000.0, 10.0, 6.0)
        assertTrue(low.hasPmi)
        // PMI is 0.75% a year on the loan: 450000 × 0.0075 / 12 = 281.25 a month.
        assertEquals(450000.0 * 0.0075 / 12, low.monthlyPmi, 1e-9)
        // Exactly 20% down has no PMI, so PMI applies only strictly below 20%; the next call shows
        // it can also be switched off.
        assertFalse(MortgageCalculator.calculate(500000.0, 20.0, 6.0).hasPmi)
        assertFalse(MortgageCalculator.calculate(500000.0, 10.0, 6.0, pmiEnabled = false).hasPmi)
    }

    @Test fun extraPaymentPaysOffEarlyAndSavesInterest() {
        val r = MortgageCalculator.calculate(400000.0, 20.0, 6.0, LoanTermType.YEARS_30, extraMonthlyPayment = 1000.0)
        assertTrue(r.payoffYearsWithExtraPayment < 30.0)
        // Months saved must equal 360 minus the payoff time in months, rounded.
        assertEquals(360 - Math.round(r.payoffYearsWithExtraPayment * 12).toInt(), r.monthsSavedWithExtraPayment)
        assertTrue(r.interestSavedWithExtraPayment > 0.0)
        // An extra payment the size of the loan pays it off in the first month, saving 359 of 360.
        val payoffInYearOne = MortgageCalculator.calculate(400000.0, 20.0, 6.0, extraMonthlyPayment = 400000.0)
        assertEquals(359, payoffInYearOne.monthsSavedWithExtraPayment)
    }

    @Test fun customYearlyTaxOverridesRate() {
        // A custom annual tax of 12000 replaces the rate-based tax, giving 1000 a month. Without
        // it the 1.15% default applies.
        assertEquals(1000.0, MortgageCalculator.calculate(500000.0, 20.0, 6.0, customAnnualPropertyTax = 12000.0).monthlyPropertyTax, 1e-9)
        assertEquals(500000.0 * 0.0115 / 12, MortgageCalculator.calculate(500000.0, 20.0, 6.0).monthlyPropertyTax, 1e-9)
    }
}
