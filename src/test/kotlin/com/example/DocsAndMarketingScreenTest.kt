/*
 * Covers the Docs tab's three sub-tabs: sequences (0), email campaigns and templates (1), and
 * documents (2). It clones and edits sequences, enrolls leads, uses AI enhance and draft,
 * schedules and sends campaigns, saves custom templates, and creates and approves documents.
 * Shared helpers open a sub-tab, scroll lazy lists to a tag before clicking, poll the semantics
 * tree for results that arrive asynchronously, and read raw text. Results are checked against
 * RealEstateRepository, where new sequences, campaigns and documents appear first in their lists.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.RealEstateRepository
import com.example.model.PreDesignedSequenceTemplates
import com.example.model.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocsAndMarketingScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun open(subTab: Int) {
        rule.onNodeWithTag("nav_tab_docs").performClick()
        rule.onNodeWithTag("docs_subtab_$subTab").performClick()
    }

    /**
     * Polls for up to 10 s. fetchSemanticsNodes returns an empty list instead of failing, so
     * waiting tolerates the node not existing yet. The unmerged tree finds tags on inner Text
     * nodes.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Joins the node's Text semantics into one string. It throws unless exactly one node carries
     * the tag.
     */
    private fun text(tag: String) =
        rule.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    /**
     * The list is scrolled first so the lazy item gets composed. performScrollTo then brings the
     * tagged control itself into view.
     */
    private fun scrollClick(list: String, tag: String) {
        rule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    private fun createDoc(client: String) {
        open(2)
        rule.onNodeWithTag("create_doc_btn").performClick()
        rule.onNodeWithTag("doc_client_field").performTextInput(client)
        rule.onNodeWithTag("doc_address_field").performTextInput("12 Test Lane, Bellevue WA")
        // Replacement is used so the field's initial content does not mix with the typed value.
        // The comma-formatted price must parse to 1,200,000, as createsDocumentWithClientName
        // asserts.
        rule.onNodeWithTag("doc_price_field").performTextReplacement("1,200,000")
        rule.onNodeWithTag("confirm_create_doc").performClick()
        // Confirming opens the new document's detail view; waiting for it keeps later steps from
        // racing the creation.
        waitFor(hasTestTag("doc_detail"))
    }

    @Test fun clonesPreDesignedSequence() {
        open(0)
        scrollClick("sequence_library", "clone_seq_SEQ-DROP-02")
        // A clone takes the template's name plus the "(Active Custom)" suffix and becomes the
        // active sequence, with no enrolled leads.
        val name = "MLS Price Drop & Urgency Sequence (Active Custom)"
        rule.onNodeWithTag("active_sequence_name").assertTextEquals(name)
        rule.onNodeWithTag("enrolled_count").assertTextEquals("Enrolled leads: 0")
        assertEquals(name, RealEstateRepository.sequences.value.first().name)
    }

    @Test fun addsStepToActiveSequence() {
        open(0)
        val title = "Step ${System.nanoTime()}"
        scrollClick("sequences_list", "add_step_btn")
        rule.onNodeWithTag("step_title_field").performTextInput(title)
        rule.onNodeWithTag("step_subject_field").performTextInput("Subject $title")
        rule.onNodeWithTag("step_body_field").performTextInput("Body")
        rule.onNodeWithTag("confirm_step_btn").performClick()
        // The list is scrolled by the unique subject, then the step title is checked on the same
        // row.
        rule.onNodeWithTag("sequences_list").performScrollToNode(hasText("Subject $title"))
        rule.onNodeWithText(title).assertIsDisplayed()
    }

    @Test fun enrollsLeadInClonedSequence() {
        open(0)
        scrollClick("sequence_library", "clone_seq_SEQ-BUYER-01")
        val lead = RealEstateRepository.leads.value.first()
        scrollClick("sequences_list", "enroll_leads_btn")
        rule.onAllNodesWithTag("enroll_lead_${lead.id}")[0].performClick()
        rule.onNodeWithTag("confirm_enroll_btn").performClick()
        rule.onNodeWithTag("enrolled_count").assertTextEquals("Enrolled leads: 1")
        assertTrue(lead.id in RealEstateRepository.sequences.value.first().enrolledLeadIds)
    }

    @Test fun aiEnhanceChangesStepSubject() {
        open(0)
        val step = PreDesignedSequenceTemplates.HIGH_INTENT_BUYER.steps.first()
        scrollClick("sequences_list", "ai_enhance_step_${step.id}")
        rule.onNodeWithTag("ai_instructions_field").performTextInput("Mention the school district")
        rule.onNodeWithTag("confirm_ai_enhance_btn").performClick()
        // AI enhance completes asynchronously. The wait ends only when the subject is non-blank
        // and differs from the template's original subject line.
        rule.waitUntil(10_000) { text("step_subject_${step.id}").let { it.isNotBlank() && it != step.subjectLine } }
    }

    @Test fun draftsAndSendsEmail() {
        open(1)
        val lead = RealEstateRepository.leads.value.first()
        rule.onNodeWithTag("campaign_lead_picker").performClick()
        rule.onAllNodesWithTag("pick_lead_${lead.id}")[0].performClick()
        scrollClick("campaigns_tab_list", "ai_draft_btn")
        // The existence check comes first because text() throws while generated_subject is absent.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("generated_subject").fetchSemanticsNodes().isNotEmpty() && text("generated_subject").isNotBlank() }
        val subject = text("generated_subject")
        scrollClick("campaigns_tab_list", "send_email_btn")
        waitFor(hasText("Email sent securely to ${lead.fullName}", substring = true))
        val sent = RealEstateRepository.campaigns.value.first()
        // The sent campaign stores the subject that was generated on screen.
        assertEquals(subject, sent.subject)
        rule.onNodeWithTag("campaigns_tab_list").performScrollToNode(hasTestTag("campaign_${sent.id}"))
        rule.onNodeWithTag("campaign_${sent.id}").assertIsDisplayed()
    }

    @Test fun schedulesCampaignForHighBudgetAudience() {
        open(1)
        scrollClick("campaigns_tab_list", "open_schedule_btn")
        rule.onNodeWithTag("timing_IMMEDIATE").performScrollTo().performClick()
        rule.onNodeWithTag("audience_HIGH_BUDGET_SEGMENT").performScrollTo().performClick()
        rule.onNodeWithTag("schedule_confirm_btn").performClick()
        // The expected recipient count is worked out the same way the test defines the segment,
        // leads with budgetMax of at least 2,000,000, so it tracks whatever the repository holds.
        val n = RealEstateRepository.leads.value.count { it.budgetMax >= 2_000_000.0 }
        waitFor(hasText("dispatched immediately to $n recipient(s)", substring = true))
        assertEquals(n, RealEstateRepository.campaigns.value.first().recipientCount)
    }

    @Test fun savesTemplateAsCustomThenDeletesIt() {
        open(1)
        scrollClick("campaigns_tab_list", "save_template_TMPL-WELCOME-01")
        waitFor(hasText("saved to custom library", substring = true))
        val saved = RealEstateRepository.customTemplates.value.first()
        // A saved copy is labelled with its original category followed by "• Custom".
        rule.onNodeWithTag("campaigns_tab_list").performScrollToNode(hasText("${saved.category.label} • Custom", substring = true))
        // No card may read "Custom • Custom".
        rule.onAllNodes(hasText("Custom • Custom", substring = true)).assertCountEquals(0)
        scrollClick("campaigns_tab_list", "delete_template_${saved.id}")
        // Deletion is checked by the card's tag disappearing and by the template leaving the
        // repository.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("template_card_${saved.id}").fetchSemanticsNodes().isEmpty() }
        assertTrue(RealEstateRepository.customTemplates.value.none { it.id == saved.id })
    }

    @Test fun opensDocumentAndApprovesAsBroker() {
        createDoc("Approve ${System.nanoTime()}")
        rule.onNodeWithTag("doc_back_btn").performClick()
        val doc = RealEstateRepository.documents.value.first()
        scrollClick("docs_list", "doc_${doc.id}")
        rule.onNodeWithTag("approve_doc_btn").performScrollTo().performClick()
        rule.onNodeWithTag("doc_approved").assertExists()
        // After approval the status line reads Client Signed.
        rule.onNodeWithTag("doc_status").assertTextEquals("Status: Client Signed")
        assertTrue(RealEstateRepository.documents.value.first { it.id == doc.id }.brokerApproved)
    }

    @Test fun associateCannotApprove() {
        // The role is held in the repository, so the finally block restores managing broker even
        // if an assertion fails, keeping later tests in the process on the broker role.
        RealEstateRepository.switchRole(UserRole.ASSOCIATE_AGENT)
        try {
            createDoc("Associate ${System.nanoTime()}")
            rule.onNodeWithTag("approval_requires_broker").assertExists()
            // Associates see the broker-required notice and no approve button at all.
            rule.onAllNodesWithTag("approve_doc_btn").assertCountEquals(0)
        } finally {
            RealEstateRepository.switchRole(UserRole.MANAGING_BROKER)
        }
    }

    @Test fun createsDocumentWithClientName() {
        val client = "Client ${System.nanoTime()}"
        createDoc(client)
        assertTrue(text("doc_content").contains(client))
        assertEquals(client, RealEstateRepository.documents.value.first().clientName)
        assertEquals(1_200_000.0, RealEstateRepository.documents.value.first().purchasePrice, 0.0)
    }

    @Test fun createDialogRefusesEmptyClientName() {
        open(2)
        val before = RealEstateRepository.documents.value.size
        rule.onNodeWithTag("create_doc_btn").performClick()
        rule.onNodeWithTag("confirm_create_doc").performClick()
        // The error node is tagged on an inner element, so the unmerged tree is searched. The
        // dialog stays open and no document is added.
        rule.onNodeWithTag("doc_client_error", useUnmergedTree = true).assertExists()
        rule.onNodeWithTag("confirm_create_doc").assertExists()
        assertEquals(before, RealEstateRepository.documents.value.size)
    }
}
