/*
 * Checks that RealEstateRepository stores its leads, notes and MLS listings in the Room
 * AppDatabase and loads them back. open() wires the repository to the database before each test.
 * Writes are confirmed by polling the DAOs with until(), and restart() empties the in-memory flows
 * and reruns the startup loaders. The repository is a singleton, so tests use distinct ids, delete
 * their bulk rows and restore any lists they replace. The last test exercises the entities' string
 * encoding directly.
 */
package com.example

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.InitializeLocalDatabaseLeads
import com.example.data.InitializeLocalDatabaseNotes
import com.example.data.RealEstateRepository
import com.example.data.initializeLocalDatabase
import com.example.data.local.AppDatabase
import com.example.data.local.LeadEntity
import com.example.data.local.LeadNoteEntity
import com.example.data.local.ListingEntity
import com.example.model.FollowUpTask
import com.example.model.LeadNote
import com.example.model.LeadStage
import com.example.model.LeadTemperature
import com.example.model.ListingStatus
import com.example.model.NoteType
import com.example.model.TaskPriority
import com.example.ui.EstateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    /**
     * An object, so its in-memory state carries over between tests in the same process.
     */
    private val repo = RealEstateRepository
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The repository is wired up first. The test then reads through getDatabase(context),
        // relying on it to return the database the repository writes to.
        repo.initializeLocalDatabase(context)
        db = AppDatabase.getDatabase(context)
    }

    /**
     * Re-reads every 25 ms until ok accepts the value, then returns that value. After 10 seconds
     * withTimeout throws and fails the test.
     */
    private fun <T> until(read: suspend () -> T, ok: (T) -> Boolean): T = runBlocking {
        withTimeout(10_000) {
            var value = read()
            while (!ok(value)) { delay(25); value = read() }
            value
        }
    }

    /**
     * first() takes the current snapshot of the DAO's Flow and maps rows back to models.
     */
    private suspend fun storedLeads() = db.leadDao().getAllLeads().first().map { it.toModel() }
    private suspend fun storedNotes() = db.leadNoteDao().getAllNotes().first().map { it.toModel() }

    /** What the next start does: memory is empty and the stored rows are loaded by the startup helpers. */
    private fun restart() = runBlocking {
        // With memory emptied first, any data that reappears must have been loaded from stored
        // rows.
        repo._leads.value = emptyList(); repo._leadNotes.value = emptyList(); repo._mlsListings.value = emptyList()
        // The three loaders run in parallel on the IO dispatcher as children of runBlocking.
        val jobs = listOf(
            launch(Dispatchers.IO) { InitializeLocalDatabaseLeads(db).execute() },
            launch(Dispatchers.IO) { InitializeLocalDatabaseNotes(db).execute() },
            launch(Dispatchers.IO) { initializeLocalDatabase(db) },
        )
        withTimeout(10_000) {
            // Waits only until each list is non-empty; a table that stays empty times out.
            while (repo.leads.value.isEmpty() || repo.leadNotes.value.isEmpty() || repo.mlsListings.value.isEmpty()) delay(25)
        }
        // Cancelled once data is in memory, because runBlocking would otherwise wait for every
        // child job to finish.
        jobs.forEach { it.cancel() }
    }

    @Test
    fun firstStartSeedsTablesAndALaterStartLoadsTheStoredRows() {
        // The first start must seed the sample ids into the tables.
        until({ storedLeads().map { it.id } }) { it.containsAll(listOf("LEAD-001", "LEAD-005")) }
        until({ storedNotes().map { it.id } }) { it.containsAll(listOf("NOTE-101", "NOTE-103")) }
        // The first start also has to seed at least 5 listings.
        until({ db.listingDao().getListingCount() }) { it >= 5 }
        // Inserted straight into the table, bypassing the repository, so only a load from storage
        // can bring it into memory.
        runBlocking { db.leadDao().insertLead(LeadEntity.fromModel(repo.leads.value.first().copy(id = "LEAD-STORED", fullName = "Stored Only"))) }
        restart()
        assertTrue(repo.leads.value.any { it.fullName == "Stored Only" })
        assertTrue(repo.mlsListings.value.any { it.mlsId == "NWMLS-2091845" })
    }

    @Test
    fun leadChangesAreStoredAndComeBackAfterRestart() {
        val template = repo.leads.value.first { it.id == "LEAD-002" }
        repo.addLead(template.copy(id = "LEAD-P1", fullName = "Persisted One"))
        repo.addLead(template.copy(id = "LEAD-P2", fullName = "Deleted Two"))
        // Each write runs on its own coroutine: wait until the inserts are stored before changing those rows.
        until({ storedLeads().map { it.id } to repo.leads.value.map { it.id } }) { (db, mem) -> listOf("LEAD-P1", "LEAD-P2").all { it in db && it in mem } }
        repo.updateLeadStage("LEAD-P1", LeadStage.CLOSED)
        until({ storedLeads() }) { leads -> leads.any { it.id == "LEAD-P1" && it.stage == LeadStage.CLOSED } && leads.any { it.id == "LEAD-P2" } }
        repo.deleteLead("LEAD-P2")
        // The stored rows flow back into memory; wait until both agree before writing the whole list.
        until({ storedLeads().map { it.id }.toSet() to repo.leads.value.map { it.id }.toSet() }) { (db, mem) -> "LEAD-P2" !in db && db == mem }
        // Both calls write the whole list. Afterwards LEAD-P3 and LEAD-P4 must be stored, and
        // LEAD-P2 must not come back.
        repo.batchSyncLeads(repo.leads.value + template.copy(id = "LEAD-P3", fullName = "Synced Three"), "Sync", "1 new")
        repo.setAllLeads(repo.leads.value + template.copy(id = "LEAD-P4", fullName = "Set Four"))
        until({ storedLeads().map { it.id } }) { "LEAD-P2" !in it && it.containsAll(listOf("LEAD-P1", "LEAD-P3", "LEAD-P4")) }
        restart()
        val ids = repo.leads.value.map { it.id }
        assertTrue(ids.containsAll(listOf("LEAD-P1", "LEAD-P3", "LEAD-P4")) && "LEAD-P2" !in ids)
        // The stage change must survive the reload, not only the row.
        assertEquals(LeadStage.CLOSED, repo.leads.value.first { it.id == "LEAD-P1" }.stage)
    }

    @Test
    fun noteAndListingChangesAreStoredAndComeBackAfterRestart() {
        // Two tasks, the second at HIGH priority; only the second is toggled later.
        val tasks = listOf(FollowUpTask("T-P1", "Call lender"), FollowUpTask("T-P2", "Send comps", priority = TaskPriority.HIGH))
        repo.addLeadNote(LeadNote("NOTE-P1", "LEAD-001", "Kept", NoteType.PHONE_CALL, "Talked", tasks = tasks))
        repo.addLeadNote(LeadNote("NOTE-P2", "LEAD-001", "Dropped", NoteType.GENERAL, "Gone"))
        until({ storedNotes().map { it.id } to repo.leadNotes.value.map { it.id } }) { (db, mem) -> listOf("NOTE-P1", "NOTE-P2").all { it in db && it in mem } }
        // Flips isCompleted of T-P2 alone inside NOTE-P1's stored task list.
        repo.toggleTaskCompletion("NOTE-P1", "T-P2")
        until({ storedNotes() }) { notes -> notes.any { n -> n.id == "NOTE-P1" && n.tasks.single { it.id == "T-P2" }.isCompleted } }
        repo.updateLeadNote(repo.leadNotes.value.first { it.id == "NOTE-P1" }.copy(content = "Talked twice"))
        repo.deleteLeadNote("NOTE-P2")
        repo.addListing(repo.mlsListings.value.first().copy(mlsId = "NWMLS-P1", address = "1 Persist Way"))
        // The update, the delete and the new listing are issued together, then each is waited for
        // in storage.
        until({ storedNotes() }) { notes -> notes.none { it.id == "NOTE-P2" } && notes.any { it.content == "Talked twice" } }
        until({ db.listingDao().getListingById("NWMLS-P1") }) { it != null }
        restart()
        val note = repo.leadNotes.value.single { it.id == "NOTE-P1" }
        assertEquals("Talked twice", note.content)
        // Task order and completion state must survive storage: T-P1 open, T-P2 done.
        assertEquals(listOf(false, true), note.tasks.map { it.isCompleted })
        assertTrue(repo.leadNotes.value.none { it.id == "NOTE-P2" })
        assertEquals("1 Persist Way", repo.mlsListings.value.single { it.mlsId == "NWMLS-P1" }.address)
    }

    @Test
    fun afterSeedingAnEmptyDatabaseItsChangesReachTheRepositoryEvenWhenEveryRowIsDeleted() {
        // An in-memory database, apart from the app's own, that starts with no rows.
        val fresh = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), AppDatabase::class.java).build()
        val leads = repo.leads.value
        val notes = repo.leadNotes.value
        // A separate scope instead of runBlocking, so the loaders keep running while the test
        // writes; finally cancels it.
        val sync = CoroutineScope(Dispatchers.IO)
        sync.launch { InitializeLocalDatabaseLeads(fresh).execute() }
        sync.launch { InitializeLocalDatabaseNotes(fresh).execute() }
        try {
            // Seeding copies the current in-memory leads and notes into the empty database, so the
            // row counts must match.
            until({ fresh.leadDao().getLeadCount() to fresh.leadNoteDao().getNoteCount() }) { it == leads.size to notes.size }
            runBlocking {
                // Rows added after seeding must still reach the repository, which shows the
                // loaders keep observing the tables.
                fresh.leadDao().insertLead(LeadEntity.fromModel(leads.first().copy(id = "LEAD-LATER", fullName = "Later")))
                fresh.leadNoteDao().insertNote(LeadNoteEntity.fromModel(notes.first().copy(id = "NOTE-LATER")))
            }
            until({ repo.leads.value.any { it.id == "LEAD-LATER" } && repo.leadNotes.value.any { it.id == "NOTE-LATER" } }) { it }
            runBlocking {
                (leads.map { it.id } + "LEAD-LATER").forEach { fresh.leadDao().deleteLead(it) }
                (notes.map { it.id } + "NOTE-LATER").forEach { fresh.leadNoteDao().deleteNote(it) }
            }
            // Deleting every row must empty the in-memory lists too, not leave them at their last
            // non-empty value.
            until({ repo.leads.value.isEmpty() && repo.leadNotes.value.isEmpty() }) { it }
        } finally {
            sync.cancel()
            fresh.close()
            // The loaders overwrote the shared lists, so the originals are put back for later
            // tests.
            repo._leads.value = leads; repo._leadNotes.value = notes
        }
    }

    @Test
    fun leadsAndNotesAddedInTheAppGetDistinctIds() {
        val viewModel = EstateViewModel()
        // 150 leads and 150 notes are added in quick succession. If any ids collided, 150 stored
        // rows of each would not be reached.
        repeat(150) {
            viewModel.addLead("Bulk $it", "", "", "", 0.0, 0.0, LeadTemperature.WARM, false, "", "")
            viewModel.addLeadNote("LEAD-001", "Bulk $it", NoteType.GENERAL, "", emptyList())
        }
        val stored = until({ storedLeads().filter { it.fullName.startsWith("Bulk ") } to storedNotes().filter { it.title.startsWith("Bulk ") } }) {
            it.first.size == 150 && it.second.size == 150
        }
        // Removes the bulk rows through the repository so other tests do not see them.
        stored.first.forEach { repo.deleteLead(it.id) }
        stored.second.forEach { repo.deleteLeadNote(it.id) }
    }

    @Test
    fun entitiesRoundTripTasksAndFallBackOnUnknownEnumNames() {
        val tasks = listOf(FollowUpTask("a", "Call", "d1"), FollowUpTask("b", "Email", "d2", true, TaskPriority.LOW))
        val raw = LeadNoteEntity.serializeTasks(tasks)
        // Each task is encoded as id, title, due, completed and priority, joined by "###", and
        // tasks are joined by ";;;". The first task shows the defaults false and MEDIUM.
        assertEquals("a###Call###d1###false###MEDIUM;;;b###Email###d2###true###LOW", raw)
        assertEquals(tasks, LeadNoteEntity.deserializeTasks(raw))
        // An empty string decodes to no tasks.
        assertEquals(emptyList<FollowUpTask>(), LeadNoteEntity.deserializeTasks(""))
        // An entry with too few fields is dropped. "maybe" decodes to false and the unknown
        // "URGENT" falls back to MEDIUM.
        val odd = LeadNoteEntity.deserializeTasks("x###Short;;;c###T###d###maybe###URGENT")
        assertEquals(listOf(FollowUpTask("c", "T", "d", false, TaskPriority.MEDIUM)), odd)
        // An unknown note type name falls back to MEETING_SUMMARY.
        val note = LeadNoteEntity("n", "l", "t", "BOGUS", "c", 1L, "a", "").toModel()
        assertEquals(NoteType.MEETING_SUMMARY, note.noteType)
        val lead = LeadEntity.fromModel(repo.leads.value.first()).copy(stage = "GONE", temperature = "TEPID").toModel()
        // Unknown stage and temperature names fall back to NEW_INQUIRY and WARM.
        assertEquals(LeadStage.NEW_INQUIRY to LeadTemperature.WARM, lead.stage to lead.temperature)
        // keyFeaturesJoined is split on "||", and the unknown status "SOLD" falls back to ACTIVE.
        val listing = ListingEntity.fromModel(repo.mlsListings.value.first()).copy(status = "SOLD", keyFeaturesJoined = "Pool||Dock").toModel()
        assertEquals(ListingStatus.ACTIVE, listing.status)
        assertEquals(listOf("Pool", "Dock"), listing.keyFeatures)
    }
}
