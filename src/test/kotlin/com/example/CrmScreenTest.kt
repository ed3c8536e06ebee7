/*
 * Exercises the CRM tab end to end: adding leads, refusing an empty name, moving leads between
 * board columns, notes with tasks, and importing phone contacts. Every test starts on the CRM tab
 * via openCrm. Each UI action is checked both on screen by test tag and in RealEstateRepository.
 * Lead names carry System.nanoTime() so first and any lookups hit only the lead this test created.
 */
package com.example

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.data.RealEstateRepository
import com.example.model.LeadStage
import com.example.model.NoteType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A fixed 411 by 891 dp screen keeps the layout, and so which nodes need scrolling to, the same
 * from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CrmScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openCrm() {
        rule.onNodeWithTag("nav_tab_crm").performClick()
    }

    /**
     * Opens the add dialog, types only a name and confirms. It then waits up to 5 s for the lead
     * to appear in the repository, because the save may land after the click returns. waitUntil
     * throws on timeout.
     */
    private fun addLead(name: String) {
        rule.onNodeWithTag("crm_add_lead_btn").performClick()
        rule.onNodeWithTag("lead_name_field").performTextInput(name)
        rule.onNodeWithTag("add_lead_confirm").performClick()
        rule.waitUntil(5_000) { RealEstateRepository.leads.value.any { it.fullName == name } }
    }

    /**
     * Matches the lead's name only inside the board column tagged with that stage. It returns the
     * node interaction so callers can chain a click.
     */
    private fun inColumn(name: String, stage: LeadStage) =
        rule.onNode(hasText(name) and hasAnyAncestor(hasTestTag("board_column_${stage.name}"))).assertExists()

    @Test fun addTwoLeadsShowsBothInList() {
        val names = listOf("Ava Listed ${System.nanoTime()}", "Ben Listed ${System.nanoTime()}")
        rule.onNodeWithTag("crm_mode_LIST").performClick()
        names.forEach { addLead(it) }
        names.forEach {
            // The lead list is lazy, so rows off screen do not exist until scrolled to.
            rule.onNodeWithTag("crm_lead_list").performScrollToNode(hasText(it))
            rule.onNodeWithText(it).assertIsDisplayed()
        }
    }

    @Test fun emptyNameIsRefused() {
        val before = RealEstateRepository.leads.value.size
        rule.onNodeWithTag("crm_add_lead_btn").performClick()
        rule.onNodeWithTag("lead_email_field").performTextInput("nobody@example.com")
        // The click on the disabled button is still performed. The dialog must stay open and the
        // lead count must not change.
        rule.onNodeWithTag("add_lead_confirm").assertIsNotEnabled().performClick()
        rule.onNodeWithTag("lead_name_field").assertExists()
        assertEquals(before, RealEstateRepository.leads.value.size)
    }

    @Test fun boardAdvanceAndMoveChangeColumns() {
        val name = "Bo Board ${System.nanoTime()}"
        addLead(name)
        // Filtering by the unique name leaves one card on the board, so the single-match lookups
        // for Advance and Move below find only this lead's controls.
        rule.onNodeWithTag("lead_search_field").performTextInput(name)
        inColumn(name, LeadStage.NEW_INQUIRY)
        rule.onNodeWithContentDescription("Advance to next stage").performScrollTo().performClick()
        inColumn(name, LeadStage.CONTACTED)
        rule.onNodeWithText("Move").performScrollTo().performClick()
        // Move can jump several stages at once: here from CONTACTED straight to OFFER_SUBMITTED.
        rule.onNodeWithTag("move_option_OFFER_SUBMITTED").performClick()
        inColumn(name, LeadStage.OFFER_SUBMITTED)
        assertEquals(LeadStage.OFFER_SUBMITTED, RealEstateRepository.leads.value.first { it.fullName == name }.stage)
    }

    @Test fun addNoteWithTwoTasksAndTickOne() {
        val name = "Nora Notes ${System.nanoTime()}"
        addLead(name)
        rule.onNodeWithTag("lead_search_field").performTextInput(name)
        inColumn(name, LeadStage.NEW_INQUIRY).performScrollTo().performClick()
        rule.onNodeWithTag("add_note_btn").performClick()
        rule.onNodeWithTag("note_title_field").performTextInput("Kickoff $name")
        rule.onNodeWithTag("note_type_PHONE_CALL").performClick()
        rule.onNodeWithTag("note_content_field").performTextInput("Discussed budget")
        // Both tasks go through the same description field and add button, one after the other.
        listOf("Call lender", "Send comps").forEach {
            rule.onNodeWithTag("task_desc_field").performScrollTo().performTextInput(it)
            rule.onNodeWithTag("add_task_btn").performScrollTo().performClick()
        }
        rule.onNodeWithTag("save_note_btn").performClick()
        rule.onNodeWithTag("lead_detail_list").performScrollToNode(hasText("Call lender"))
        // Clicking the task text toggles its checkbox. assertIsOn checks the merged node is now
        // checked.
        rule.onNode(hasText("Call lender")).performClick().assertIsOn()
        val note = RealEstateRepository.leadNotes.value.first { it.title == "Kickoff $name" }
        assertEquals(NoteType.PHONE_CALL, note.noteType)
        // Task order is kept as entered, and only the first is completed.
        assertEquals(listOf("Call lender" to true, "Send comps" to false), note.tasks.map { it.description to it.isCompleted })
    }

    @Test fun importContactsWithoutThenWithUpdatingExisting() {
        rule.onNodeWithTag("crm_import_contacts_btn").performClick()
        val list = rule.onNodeWithTag("contact_list")
        // Marcus shares a phone with a seeded lead: selected without "update existing" he is skipped.
        list.performScrollToNode(hasTestTag("contact_row_DEV-CONT-107"))
        rule.onNodeWithTag("contact_row_DEV-CONT-107").assert(hasText("In CRM")).performClick()
        rule.onNodeWithTag("sync_contacts_btn").performClick()
        rule.onNodeWithText("Skipped: 1").assertExists()
        rule.onNodeWithText("Updated: 0").assertExists()
        // The seeded Eleanor Vance lead must still be present after the skip.
        assertTrue(RealEstateRepository.leads.value.any { it.fullName == "Eleanor Vance" })

        // Turning on update existing changes how the next sync treats contacts already in the CRM.
        list.performScrollToNode(hasTestTag("sync_update_existing_switch"))
        rule.onNodeWithTag("sync_update_existing_switch").performClick()
        list.performScrollToNode(hasTestTag("contact_row_DEV-CONT-101"))
        rule.onNodeWithTag("contact_row_DEV-CONT-101").assert(hasText("In CRM")).performClick()
        rule.onNodeWithTag("sync_contacts_btn").performClick()
        rule.onNodeWithText("Updated: 1").assertExists()
        // single() also proves the update merged into the existing lead instead of adding a
        // duplicate.
        assertTrue(RealEstateRepository.leads.value.single { it.fullName == "Eleanor Vance" }.notes.contains("[Synced Address Book"))

        rule.onNodeWithTag("contact_sheet_close").performClick()
        rule.onNodeWithTag("crm_mode_LIST").performClick()
        rule.onNodeWithTag("lead_search_field").performTextInput("Eleanor")
        rule.onNodeWithText("Eleanor Vance").assertIsDisplayed()
    }
}
