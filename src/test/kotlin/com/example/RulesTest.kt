/*
 * Pins down three rules with fixed inputs and exact expected values: how CRM sync matches and
 * imports device contacts, how an email template fills its placeholders, and what the default
 * price trend series contains. The first two tests use one shared lead: sync matches contacts
 * against it and passes it to performSync, and the template fills its placeholders from it. The
 * trend test needs no lead. performSync returns a pair of the resulting lead list and a tally of
 * imported, updated and skipped contacts.
 */
package com.example

import com.example.data.DeviceContactsRepository
import com.example.model.ContactSyncSettings
import com.example.model.DeviceContact
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.example.model.PreFormattedEmailTemplates
import com.example.model.generateDefaultTrendPoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Fields are positional; the phone "(425) 555-3914" and the mixed-case email are the keys the
     * contacts below must match despite different formatting.
     */
    private val lead = Lead(
        "L-1", "Sophia Zhang", "Sophia.Zhang@techfirm.io", "(425) 555-3914", LeadStage.CONTACTED, LeadTemperature.HOT,
        1_500_000.0, 1_800_000.0, "Magnolia", true, "Chase", 1_850_000.0, "", "VP"
    )

    @Test
    fun contactsMatchByPhoneDigitsOrEmailAndSyncImportsUpdatesOrSkips() {
        // One contact per path: c1 shares only the phone digits, c2 only the email once trimmed
        // and compared without case, and c3 matches nothing.
        val contacts = listOf(
            DeviceContact("c1", "By Phone", "425-555-3914", ""),
            DeviceContact("c2", "By Email", "", " sophia.zhang@TECHFIRM.io"),
            DeviceContact("c3", "Newcomer", "", "", company = "Acme"),
        )
        val matched = DeviceContactsRepository.matchWithExistingCrmLeads(contacts, listOf(lead))
        // Matched contacts carry the lead's id and start unselected; only the unmatched one is
        // preselected for import.
        assertEquals(listOf("L-1", "L-1", null), matched.map { it.existingLeadId })
        assertEquals(listOf(false, false, true), matched.map { it.isSelected })

        val (kept, skipped) = DeviceContactsRepository.performSync(matched, ContactSyncSettings(), listOf(lead), "Agent A")
        // With default settings both matched contacts are skipped, not updated, so the tally reads
        // 1 imported, 0 updated, 2 skipped.
        assertEquals(Triple(1, 0, 2), Triple(skipped.totalImported, skipped.totalUpdated, skipped.totalSkipped))
        // The returned list puts new leads first and the untouched existing lead last.
        val imported = kept.first()
        assertEquals("Newcomer", imported.fullName)
        assertEquals(ContactSyncSettings().defaultNeighborhood, imported.targetNeighborhood)
        // The import tag opens the notes and the contact's company is appended after a bullet.
        assertTrue(imported.notes.startsWith("Imported from Device Address Book") && imported.notes.endsWith("• Acme"))
        assertTrue(imported.isSyncedFromContacts && imported.sourceContactId == "c3")
        assertEquals(lead, kept.last())

        // Updating is opt-in; syncing only c1 with it on counts one update even though c1 was not
        // selected.
        val (updatedLeads, updated) = DeviceContactsRepository.performSync(
            matched.take(1), ContactSyncSettings(updateExistingLeads = true, autoTagNote = false), listOf(lead), "Agent A"
        )
        assertEquals(1, updated.totalUpdated)
        // The phone takes the contact's formatting, while the notes stay "VP" because auto-tagging
        // is off.
        assertEquals("425-555-3914", updatedLeads.single().phone)
        assertEquals("VP", updatedLeads.single().notes)
        // A contact without an email carries a made-up address; it never replaces the lead's real one.
        val madeUp = matched.first().copy(email = "by.phone@clientcontact.com")
        val (kept2, _) = DeviceContactsRepository.performSync(listOf(madeUp), ContactSyncSettings(updateExistingLeads = true), listOf(lead), "A")
        assertEquals(lead.email, kept2.single().email)
        // A batch of 150 new contacts must produce 150 distinct lead ids.
        val many = (1..150).map { DeviceContact("n$it", "New $it", "", "") }
        assertEquals(150, DeviceContactsRepository.performSync(many, ContactSyncSettings(), emptyList(), "A").first.map { it.id }.distinct().size)
    }

    @Test
    fun templateResolveFillsPlaceholdersWithLeadListingAndFallbacks() {
        // FirstName and the budget bounds come from the lead; with no listing arguments,
        // PropertyAddress and AgentName fall back to fixed text.
        val template = PreFormattedEmailTemplates.TEMPLATES.first()
        val (subject, body) = template.copy(
            subjectTemplate = "{{FirstName}} / {{TargetNeighborhood}} / {{ListPrice}}",
            bodyTemplate = "{{BudgetRange}} | {{PropertyAddress}} | {{AgentName}} | {{OfferAmount}}"
        ).resolve(lead)
        assertEquals("Sophia / Magnolia / $1,850,000", subject)
        assertEquals("$1,500,000 - $1,800,000 | Magnolia Premier Residence | Marcus Vance | $1,800,000", body)
        val (listed, _) = template.copy(subjectTemplate = "{{PropertyAddress}} {{ListPrice}}")
            .resolve(lead, propertyAddress = "1 Main St", listPrice = 975_000.4)
        assertEquals("1 Main St $975,000", listed)
        val (_, welcome) = template.resolve(lead)
        // The stock welcome body does not carry the lead's phone number.
        assertFalse(lead.phone in welcome)
    }

    @Test
    fun trendPointsRunQuarterlyWithForecastsAfterQ3Of2026() {
        val points = generateDefaultTrendPoints(1_500_000.0, 500.0, 4.2, 2800)
        // 29 quarterly points, starting at Q1 2021.
        assertEquals(29, points.size)
        // The series starts at 72 percent of the given value: 1,500,000 × 0.72 = 1,080,000.
        assertEquals("Q1 2021" to 1_080_000.0, points.first().period to points.first().propertyValue)
        // Q3 2026 is still history; every point from Q4 2026 onward is a forecast.
        assertFalse(points.first { it.period == "Q3 2026" }.isForecast)
        assertTrue(points.dropWhile { it.period != "Q4 2026" }.all { it.isForecast })
        assertEquals(4.2, points[3].changePercentYoY, 0.0)
        assertEquals(15.2, points[4].changePercentYoY, 0.0)
        // 1,080,000 / 2,800 = 385.714…, kept to one decimal.
        assertEquals(385.7, points.first().pricePerSqft, 0.0)
        // A negative value and zero square footage give the very same series, so these invalid
        // inputs act as 1,500,000 and 2,800.
        assertEquals(points, generateDefaultTrendPoints(-1.0, 500.0, 4.2, 0))
        // Each point's value lies strictly inside its conservative and optimistic band.
        assertTrue(points.all { it.conservativeFloor < it.propertyValue && it.propertyValue < it.optimisticCeiling })
    }
}
