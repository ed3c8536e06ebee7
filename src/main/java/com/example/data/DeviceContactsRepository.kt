/*
 * Turns the device address book into CRM leads. readDeviceContacts builds one entry per contact id
 * from the phone and email data tables, then formats each phone and fills a missing email with a
 * generated placeholder. getSampleAddressBookContacts returns a fixed list of the same type.
 * performSync relies on the isAlreadyInCrm and existingLeadId fields that
 * matchWithExistingCrmLeads sets, and uses them to choose between updating, skipping or creating a
 * lead. The object keeps no state, and each method returns new lists without changing its inputs.
 */
package com.example.data

import android.content.Context
import android.provider.ContactsContract
import com.example.model.ContactSyncResult
import com.example.model.ContactSyncSettings
import com.example.model.DeviceContact
import com.example.model.Lead
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object DeviceContactsRepository {

    /**
     * Reads device contacts querying the Android ContentResolver.
     * Any failure while querying keeps the entries collected so far.
     */
    fun readDeviceContacts(context: Context): List<DeviceContact> {
        // Keyed by contact id, so a contact with several phone or email rows yields one entry. The
        // map keeps insertion order, so the returned list follows the order of the first phone row
        // seen for each contact.
        val contactsMap = mutableMapOf<String, RawContactEntry>()

        try {
            // 1. Read Names and Phones from Phone Table
            val phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val phoneProjection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            // The rows are ordered by display name, so the map, and therefore the result, comes
            // out sorted by name.
            val phoneCursor = context.contentResolver.query(
                phoneUri,
                phoneProjection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )

            phoneCursor?.use { cursor ->
                val idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                while (cursor.moveToNext()) {
                    // A missing column or a null value falls back to empty text, or to "Unknown"
                    // for the name. Rows left with a blank id are dropped by the check below.
                    val id = if (idIdx >= 0) cursor.getString(idIdx) ?: "" else ""
                    val name = if (nameIdx >= 0) cursor.getString(nameIdx) ?: "Unknown" else "Unknown"
                    val number = if (numIdx >= 0) cursor.getString(numIdx) ?: "" else ""

                    // Only the first phone row per contact is kept, so a contact with several
                    // numbers keeps whichever row the cursor returns first.
                    if (id.isNotBlank() && !contactsMap.containsKey(id)) {
                        contactsMap[id] = RawContactEntry(id, name, number)
                    }
                }
            }

            // 2. Read email addresses from Email Table to map emails
            val emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
            val emailProjection = arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
            )

            // No sort order is needed here, because rows only fill in entries that the phone query
            // already created.
            val emailCursor = context.contentResolver.query(
                emailUri,
                emailProjection,
                null,
                null,
                null
            )

            emailCursor?.use { cursor ->
                val idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
                val addressIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)

                while (cursor.moveToNext()) {
                    val id = if (idIdx >= 0) cursor.getString(idIdx) ?: "" else ""
                    val address = if (addressIdx >= 0) cursor.getString(addressIdx) ?: "" else ""

                    // Contacts that had no phone row are absent from the map, so their emails are
                    // ignored and they never appear in the result. The containsKey check also
                    // guarantees that the !! below finds a value.
                    if (id.isNotBlank() && contactsMap.containsKey(id)) {
                        val existing = contactsMap[id]!!
                        // A blank address leaves the email blank, so a later row can still fill
                        // it. In effect the first non-blank address wins.
                        if (existing.email.isBlank()) {
                            contactsMap[id] = existing.copy(email = address)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors such as a missing READ_CONTACTS permission are ignored.
        }

        // Convert raw entries into our CRM DeviceContact models
        return contactsMap.values.map { entry ->
            DeviceContact(
                id = entry.id,
                name = entry.name,
                phone = formatPhoneNumber(entry.phone),
                email = entry.email.ifBlank { generateDefaultEmail(entry.name) },
                company = null,
                isSelected = true
            )
        }
    }

    /**
     * Returns a fixed list of sample address book contacts.
     */
    fun getSampleAddressBookContacts(): List<DeviceContact> {
        // Fixed data that does not depend on the device. Each entry sets the stage and temperature
        // overrides, which readDeviceContacts leaves at their defaults.
        return listOf(
            DeviceContact(
                id = "DEV-CONT-101",
                name = "Eleanor Vance",
                phone = "(206) 555-0182",
                email = "eleanor.vance@techcorp.io",
                company = "Amazon AWS Director",
                leadStageOverride = LeadStage.NEW_INQUIRY,
                leadTempOverride = LeadTemperature.HOT
            ),
            DeviceContact(
                id = "DEV-CONT-102",
                name = "Dr. Michael Chen",
                phone = "(425) 555-0199",
                email = "mchen.md@swedish.org",
                company = "Swedish Medical Center",
                leadStageOverride = LeadStage.CONTACTED,
                leadTempOverride = LeadTemperature.WARM
            ),
            DeviceContact(
                id = "DEV-CONT-103",
                name = "Sarah & David Miller",
                phone = "(206) 555-0144",
                email = "miller.family@gmail.com",
                company = "Miller Architecture Studio",
                leadStageOverride = LeadStage.NEW_INQUIRY,
                leadTempOverride = LeadTemperature.WARM
            ),
            DeviceContact(
                id = "DEV-CONT-104",
                name = "Jonathan Sterling",
                phone = "(512) 555-0167",
                email = "jsterling@sterlingcapital.com",
                company = "Sterling Private Equity",
                leadStageOverride = LeadStage.VIEWING_SCHEDULED,
                leadTempOverride = LeadTemperature.HOT
            ),
            DeviceContact(
                id = "DEV-CONT-105",
                name = "Victoria Zhang",
                phone = "(425) 555-0231",
                email = "v.zhang@microsoft.com",
                company = "Microsoft Principal Partner",
                leadStageOverride = LeadStage.NEW_INQUIRY,
                leadTempOverride = LeadTemperature.HOT
            ),
            DeviceContact(
                id = "DEV-CONT-106",
                name = "Robert 'Bob' Thorne",
                phone = "(206) 555-0275",
                email = "thorne.realty.inv@outlook.com",
                company = "Thorne Commercial Properties",
                leadStageOverride = LeadStage.NURTURE,
                leadTempOverride = LeadTemperature.COLD
            ),
            DeviceContact(
                id = "DEV-CONT-107",
                name = "Marcus Aurelius Bell",
                phone = "(206) 555-7281",
                email = "marcus.bell@apextech.com",
                company = "Apex Tech",
                leadStageOverride = LeadStage.NEW_INQUIRY,
                leadTempOverride = LeadTemperature.WARM
            )
        )
    }

    /**
     * Scans device contacts and matches them with existing CRM Leads by Phone Number or Email
     */
    fun matchWithExistingCrmLeads(
        contacts: List<DeviceContact>,
        crmLeads: List<Lead>
    ): List<DeviceContact> {
        // Phones are compared by digits only, so "(206) 555-0100" and "206.555.0100" match. When
        // several leads share the same digits, the last one wins. A lead with no digits sits under
        // the empty key, which the blank check below never looks up.
        val leadPhoneMap = crmLeads.associateBy({ normalizePhone(it.phone) }, { it.id })
        // Emails are compared lowercased and trimmed. Leads with a blank email are left out so
        // that they cannot match.
        val leadEmailMap = crmLeads
            .filter { it.email.isNotBlank() }
            .associateBy({ it.email.lowercase().trim() }, { it.id })

        return contacts.map { contact ->
            val normalizedPh = normalizePhone(contact.phone)
            val normalizedEm = contact.email.lowercase().trim()

            // The phone match is tried first, and the email is consulted only when the phone is
            // blank or has no match. A placeholder email from readDeviceContacts can match only a
            // lead that stores that same placeholder.
            val foundId = (if (normalizedPh.isNotBlank()) leadPhoneMap[normalizedPh] else null)
                ?: if (normalizedEm.isNotBlank()) leadEmailMap[normalizedEm] else null

            // Contacts already in the CRM start deselected, and new contacts start selected.
            contact.copy(
                isAlreadyInCrm = foundId != null,
                existingLeadId = foundId,
                isSelected = foundId == null
            )
        }
    }

    /**
     * Imports new contacts as leads and updates or skips the ones already in the CRM
     */
    fun performSync(
        contactsToSync: List<DeviceContact>,
        settings: ContactSyncSettings,
        existingLeads: List<Lead>,
        agentName: String
    ): Pair<List<Lead>, ContactSyncResult> {
        // A mutable copy of the leads, so the caller's list is not modified.
        val updatedCrmLeads = existingLeads.toMutableList()
        val importedNames = mutableListOf<String>()
        var importedCount = 0
        var updatedCount = 0
        var skippedCount = 0

        // Computed once in a US month-name format, so every note written in this run shows the
        // same day.
        val todayStr = SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date())

        // A contact counts as existing only when isAlreadyInCrm is true and existingLeadId is
        // non-null. Otherwise it is imported as a new lead.
        contactsToSync.forEach { contact ->
            if (contact.isAlreadyInCrm && contact.existingLeadId != null) {
                // With updates turned off, matched contacts are only counted as skipped.
                if (settings.updateExistingLeads) {
                    // Take the contact's phone and email unless blank (or, for the email, the default made
                    // for a contact without one), and optionally append a sync note
                    val index = updatedCrmLeads.indexOfFirst { it.id == contact.existingLeadId }
                    // If no lead has that id, the list stays unchanged and no counter moves.
                    if (index >= 0) {
                        val existing = updatedCrmLeads[index]
                        val combinedNotes = if (settings.autoTagNote) {
                            // The note goes on a new line. trim removes that leading newline when
                            // the existing notes are empty, and each sync adds another line.
                            val syncNote = "\n[Synced Address Book: $todayStr • Phone: ${contact.phone}]"
                            "${existing.notes}$syncNote".trim()
                        } else {
                            existing.notes
                        }

                        // The phone is taken whenever it is non-blank. The email is taken unless
                        // it is blank or equals the placeholder generateDefaultEmail gives for
                        // this contact's name, so a placeholder never replaces a stored address.
                        updatedCrmLeads[index] = existing.copy(
                            phone = if (contact.phone.isNotBlank()) contact.phone else existing.phone,
                            email = if (contact.email.isNotBlank() && contact.email != generateDefaultEmail(contact.name)) contact.email else existing.email,
                            notes = combinedNotes,
                            lastContactTimestamp = System.currentTimeMillis(),
                            isSyncedFromContacts = true,
                            sourceContactId = contact.id
                        )
                        updatedCount++
                    }
                } else {
                    skippedCount++
                }
            } else {
                // Brand new lead
                val leadId = "LEAD-" + UUID.randomUUID().toString().take(8)
                // This becomes " • " followed by the company, or stays empty when the company is
                // null or blank.
                val companyTag = if (contact.company != null && contact.company.isNotBlank()) {
                    " • ${contact.company}"
                } else ""

                // With tagging off, the note is the company itself, even a blank one, or "Synced
                // Contact" only when the company is null.
                val notes = if (settings.autoTagNote) {
                    "Imported from Device Address Book on $todayStr$companyTag"
                } else {
                    contact.company ?: "Synced Contact"
                }

                // The id is "LEAD-" plus the first eight characters of a random UUID. Stage,
                // temperature, budget and neighborhood come from settings, and the pre-approval
                // fields start empty. The email may be a generated placeholder.
                val newLead = Lead(
                    id = leadId,
                    fullName = contact.name,
                    email = contact.email,
                    phone = contact.phone,
                    stage = settings.defaultStage,
                    temperature = settings.defaultTemperature,
                    budgetMin = settings.defaultBudgetMin,
                    budgetMax = settings.defaultBudgetMax,
                    targetNeighborhood = settings.defaultNeighborhood,
                    preApproved = false,
                    preApprovalLender = "",
                    preApprovalAmount = 0.0,
                    assignedAgent = agentName,
                    notes = notes,
                    isSyncedFromContacts = true,
                    sourceContactId = contact.id,
                    lastContactTimestamp = System.currentTimeMillis()
                )
                // New leads are inserted at the front, so they come before existing leads in
                // reverse sync order. For example, importing A then B gives B, A, then the old
                // leads.
                updatedCrmLeads.add(0, newLead)
                importedCount++
                importedNames.add(contact.name)
            }
        }

        // importedNames stays in contactsToSync order, unlike the lead list.
        return Pair(
            updatedCrmLeads,
            ContactSyncResult(importedCount, updatedCount, skippedCount, importedNames)
        )
    }

    /**
     * Keeps only ASCII digits, so "+1 (206) 555-0100" becomes "12065550100".
     */
    private fun normalizePhone(phone: String): String {
        return phone.replace(Regex("[^0-9]"), "")
    }

    private fun formatPhoneNumber(phone: String): String {
        val digits = phone.replace(Regex("[^0-9]"), "")
        // Ten digits, or eleven digits starting with 1 (the 1 is dropped), become "(XXX)
        // XXX-XXXX". For example, "1-206-555-0100" becomes "(206) 555-0100".
        return if (digits.length == 10) {
            "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        } else if (digits.length == 11 && digits.startsWith("1")) {
            "(${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7)}"
        } else {
            // Any other digit count returns the input unchanged, including empty text.
            phone
        }
    }

    private fun generateDefaultEmail(name: String): String {
        // After lowercasing, each character outside a-z and 0-9 becomes one dot, so "Ann O'Neil"
        // becomes "ann.o.neil". Every contact named "Unknown" gets the same placeholder.
        val clean = name.lowercase().replace(Regex("[^a-z0-9]"), ".")
        return "$clean@clientcontact.com"
    }

    /**
     * Holds one contact while the two cursors are merged. The email stays empty until an email row
     * fills it.
     */
    private data class RawContactEntry(
        val id: String,
        val name: String,
        val phone: String,
        val email: String = ""
    )
}
