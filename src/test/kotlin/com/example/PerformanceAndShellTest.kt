/*
 * UI tests for the app shell and the Performance tab. They cover the role switch hiding
 * commissions, market chart figures that follow submarket, metric chips and taps, and the
 * notification sheet's read state. They also cover alert navigation, a simulated lead and the FCM
 * token. Alerts are injected straight into RealEstateRepository, which persists across tests in
 * the process. Their ids therefore carry System.nanoTime() to stay unique, and the role test
 * restores the managing broker role.
 */
package com.example

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.example.data.FcmTokenManager
import com.example.data.RealEstateRepository
import com.example.model.AgentAlert
import com.example.model.AlertType
import com.example.model.UserRole
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformanceAndShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the sheet from the bell, then scrolls its lazy list until the tagged node is composed.
     */
    private fun openSheetAndScrollTo(tag: String) {
        rule.onNodeWithTag("notifications_bell_button").performClick()
        rule.onNodeWithTag("notification_list").performScrollToNode(hasTestTag(tag))
    }

    @Test fun associateRoleHidesOtherAgentsCommissions() {
        // The role is held by the repository, so finally resets it even when an assertion fails,
        // keeping later tests on the broker view.
        try {
            rule.onNodeWithTag("role_selector_button").performClick()
            rule.onNodeWithText("Associate Agent").performScrollTo().performClick()
            rule.onNodeWithTag("role_dialog_close").performClick()
            rule.onNodeWithTag("role_selector_button").assert(hasText("Associate"))
            rule.onNodeWithTag("nav_tab_performance").performClick()
            // AG-01 still shows its commission, while AG-02's is replaced by a notice.
            rule.onNodeWithTag("agent_commission_AG-01").assertTextContains("Commission YTD", substring = true)
            rule.onNodeWithTag("performance_list").performScrollToNode(hasTestTag("agent_commission_AG-02"))
            rule.onNodeWithTag("agent_commission_AG-02").assertTextEquals("Commission hidden for your role")
        } finally {
            RealEstateRepository.switchRole(UserRole.MANAGING_BROKER)
        }
    }

    @Test fun submarketMetricAndBarChangeChartFigures() {
        rule.onNodeWithTag("nav_tab_performance").performClick()
        rule.onNodeWithTag("performance_list").performScrollToNode(hasTestTag("market_trends_card"))
        // The median shown for the default submarket before any chip is picked.
        rule.onNodeWithTag("market_month_figures").assertTextContains("median $1,580,000", substring = true)
        rule.onNodeWithTag("submarket_chip_SEATTLE").performScrollTo().performClick()
        // Picking the Seattle chip swaps both the figures line and the metric value.
        rule.onNodeWithTag("market_month_figures").assertTextContains("Seattle Metro, Oct 26: median $895,000", substring = true)
        rule.onNodeWithTag("market_metric_value").assertTextEquals("Median Price ($) · Oct 26: $895,000")
        rule.onNodeWithTag("metric_chip_RATIO").performScrollTo().performClick()
        rule.onNodeWithTag("market_metric_value").assertTextEquals("List-to-Sale (%) · Oct 26: 102.1%")
        // A tap at 2% of the width, on the vertical centre, picks the chart's first point and
        // changes the shown month.
        rule.onNodeWithTag("market_chart_canvas").performTouchInput { click(Offset(width * 0.02f, centerY)) }
        rule.onNodeWithTag("market_metric_value").assertTextEquals("List-to-Sale (%) · Nov 25: 99.4%")
    }

    @Test fun markAllReadClearsUnreadBadge() {
        // Adds an unread alert so the badge has a count before everything is marked read.
        RealEstateRepository.addAlert(AgentAlert("T-UNREAD-${System.nanoTime()}", "Unread test alert", "x", AlertType.MARKET_TREND))
        openSheetAndScrollTo("mark_all_read_button")
        // The bell carries Text semantics only while an unread count is shown; after marking all
        // read the key is absent.
        rule.onNodeWithTag("notifications_bell_button").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        rule.onNodeWithTag("mark_all_read_button").performClick()
        rule.onNodeWithTag("notification_unread_count").assertTextEquals("0 unread")
        rule.onNodeWithTag("notifications_bell_button").assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
    }

    @Test fun tappingNewLeadAlertOpensCrm() {
        val id = "T-LEAD-${System.nanoTime()}"
        RealEstateRepository.addAlert(AgentAlert(id, "Lead alert $id", "x", AlertType.NEW_LEAD))
        openSheetAndScrollTo("alert_item_$id")
        rule.onNodeWithTag("alert_item_$id").performClick()
        // Tapping closes the sheet, selects the CRM tab and marks that alert read.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("notification_sheet").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("nav_tab_crm").assertIsSelected()
        assertTrue(RealEstateRepository.alerts.value.first { it.id == id }.isRead)
    }

    @Test fun simulateNewLeadAddsLead() {
        val before = RealEstateRepository.leads.value.map { it.id }.toSet()
        openSheetAndScrollTo("simulate_new_lead_button")
        rule.onNodeWithTag("simulate_new_lead_button").performClick()
        // New leads from the simulation carry the "LEAD-FCM-" prefix; comparing against the
        // earlier ids ignores leads left by other tests.
        rule.waitUntil(5_000) { RealEstateRepository.leads.value.any { it.id.startsWith("LEAD-FCM-") && it.id !in before } }
    }

    @Test fun fcmTokenIsShown() {
        openSheetAndScrollTo("fcm_token_text")
        // The token arrives asynchronously, so the test waits for a non-blank value before
        // comparing text exactly.
        rule.waitUntil(5_000) { FcmTokenManager.fcmToken.value.isNotBlank() }
        rule.onNodeWithTag("fcm_token_text").assertTextEquals(FcmTokenManager.fcmToken.value)
    }
}
