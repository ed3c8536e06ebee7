/*
 * Concrete AppDatabase that defines the three-table SQLite schema for property listings, CRM leads
 * and lead notes, and hands out one lazily built DAO of each type. Room drives it through the open
 * delegate. It calls createAllTables on a fresh file, and calls dropAllTables and then
 * createAllTables when the destructive fallback set in getDatabase applies. It calls
 * onValidateSchema to check the live tables against the expected column layout, and onOpen to
 * start change tracking. The table names given to createInvalidationTracker and clearAllTables
 * must match those in the CREATE TABLE statements, or observers and clears miss a table.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and reused afterwards; Kotlin's default lazy is
   * synchronized, so concurrent first calls still get a single instance. Passing this ties the
   * DAO's queries to this database.
   */
  private val _listingDao: Lazy<ListingDao> = lazy {
    ListingDao_Impl(this)
  }

  private val _leadDao: Lazy<LeadDao> = lazy {
    LeadDao_Impl(this)
  }

  private val _leadNoteDao: Lazy<LeadNoteDao> = lazy {
    LeadNoteDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 2 here matches the @Database version, and the first hash string is the same
    // value that createAllTables writes into room_master_table, which Room compares when it opens
    // the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "248f316c6bba43fbb588c133c9c0a8c1", "f8de761aae1e68876afb2d47abcf01c4") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Every listing column is NOT NULL and mlsId is the primary key, so a second row with the
        // same mlsId conflicts with the first; IF NOT EXISTS lets the statement run on a file that
        // already has the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `property_listings` (`mlsId` TEXT NOT NULL, `address` TEXT NOT NULL, `city` TEXT NOT NULL, `state` TEXT NOT NULL, `zipCode` TEXT NOT NULL, `listPrice` REAL NOT NULL, `originalPrice` REAL NOT NULL, `beds` INTEGER NOT NULL, `baths` REAL NOT NULL, `sqft` INTEGER NOT NULL, `lotSizeSqft` INTEGER NOT NULL, `propertyType` TEXT NOT NULL, `status` TEXT NOT NULL, `daysOnMarket` INTEGER NOT NULL, `listingAgent` TEXT NOT NULL, `listingOffice` TEXT NOT NULL, `photoUrl` TEXT NOT NULL, `hoaMonthly` REAL NOT NULL, `propertyTaxYearly` REAL NOT NULL, `schoolRating` INTEGER NOT NULL, `keyFeaturesJoined` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`mlsId`))")
        // Only interestedMlsId and sourceContactId omit NOT NULL, and onValidateSchema gives
        // exactly those two columns a false not-null flag; id is the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `crm_leads` (`id` TEXT NOT NULL, `fullName` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT NOT NULL, `stage` TEXT NOT NULL, `temperature` TEXT NOT NULL, `budgetMin` REAL NOT NULL, `budgetMax` REAL NOT NULL, `targetNeighborhood` TEXT NOT NULL, `preApproved` INTEGER NOT NULL, `preApprovalLender` TEXT NOT NULL, `preApprovalAmount` REAL NOT NULL, `assignedAgent` TEXT NOT NULL, `notes` TEXT NOT NULL, `interestedMlsId` TEXT, `lastContactTimestamp` INTEGER NOT NULL, `isSyncedFromContacts` INTEGER NOT NULL, `sourceContactId` TEXT, PRIMARY KEY(`id`))")
        // leadId is a plain TEXT column with no foreign key, so LeadDao.deleteLead removes the
        // lead row while its notes stay in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lead_notes` (`id` TEXT NOT NULL, `leadId` TEXT NOT NULL, `title` TEXT NOT NULL, `noteType` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `authorAgent` TEXT NOT NULL, `tasksSerialized` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the same hash that is passed to the delegate constructor; INSERT OR REPLACE
        // overwrites any earlier row, so a rebuilt file ends with one matching record.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '248f316c6bba43fbb588c133c9c0a8c1')")
      }

      // room_master_table is not dropped here; createAllTables keeps the existing table through IF
      // NOT EXISTS and rewrites its row.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `property_listings`")
        connection.execSQL("DROP TABLE IF EXISTS `crm_leads`")
        connection.execSQL("DROP TABLE IF EXISTS `lead_notes`")
      }

      // No extra setup runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Hooks the invalidation tracker to the newly opened connection so writes to the tracked
        // tables reach Flow queries such as LeadDao.getAllLeads.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Clears any full-text-search sync triggers before a migration runs; this schema itself
        // declares no FTS tables, as the empty shadow table map shows.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks property_listings, then crm_leads, then lead_notes, and returns at the first
      // mismatch, so a failure reports only one table even if several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsPropertyListings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are column name, declared type, not-null flag, primary key position,
        // default value and origin; position 1 marks mlsId as the only key column, while 0 means a
        // column is not part of the key.
        _columnsPropertyListings.put("mlsId", TableInfo.Column("mlsId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("city", TableInfo.Column("city", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("zipCode", TableInfo.Column("zipCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("listPrice", TableInfo.Column("listPrice", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("originalPrice", TableInfo.Column("originalPrice", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("beds", TableInfo.Column("beds", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("baths", TableInfo.Column("baths", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("sqft", TableInfo.Column("sqft", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("lotSizeSqft", TableInfo.Column("lotSizeSqft", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("propertyType", TableInfo.Column("propertyType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("daysOnMarket", TableInfo.Column("daysOnMarket", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("listingAgent", TableInfo.Column("listingAgent", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("listingOffice", TableInfo.Column("listingOffice", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("hoaMonthly", TableInfo.Column("hoaMonthly", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("propertyTaxYearly", TableInfo.Column("propertyTaxYearly",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("schoolRating", TableInfo.Column("schoolRating", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("keyFeaturesJoined", TableInfo.Column("keyFeaturesJoined",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPropertyListings.put("description", TableInfo.Column("description", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // These expected sets are empty, so the table described here has no foreign keys and no
        // indices.
        val _foreignKeysPropertyListings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPropertyListings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPropertyListings: TableInfo = TableInfo("property_listings",
            _columnsPropertyListings, _foreignKeysPropertyListings, _indicesPropertyListings)
        // read takes the live table's structure from the open connection, and that structure is
        // compared against the layout built above.
        val _existingPropertyListings: TableInfo = read(connection, "property_listings")
        // For example, a file whose listPrice column was declared INTEGER instead of REAL fails
        // here, and the message prints the expected layout followed by the found one.
        if (!_infoPropertyListings.equals(_existingPropertyListings)) {
          return ValidationResult(false, """
              |property_listings(com.example.data.local.ListingEntity).
              | Expected:
              |""".trimMargin() + _infoPropertyListings + """
              |
              | Found:
              |""".trimMargin() + _existingPropertyListings)
        }
        val _columnsCrmLeads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCrmLeads.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("temperature", TableInfo.Column("temperature", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("budgetMin", TableInfo.Column("budgetMin", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("budgetMax", TableInfo.Column("budgetMax", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("targetNeighborhood", TableInfo.Column("targetNeighborhood", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("preApproved", TableInfo.Column("preApproved", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("preApprovalLender", TableInfo.Column("preApprovalLender", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("preApprovalAmount", TableInfo.Column("preApprovalAmount", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("assignedAgent", TableInfo.Column("assignedAgent", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // This false not-null flag, like the one for sourceContactId, must agree with the missing
        // NOT NULL in the CREATE statement, or every open of a freshly created file would fail
        // validation.
        _columnsCrmLeads.put("interestedMlsId", TableInfo.Column("interestedMlsId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("lastContactTimestamp", TableInfo.Column("lastContactTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("isSyncedFromContacts", TableInfo.Column("isSyncedFromContacts",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCrmLeads.put("sourceContactId", TableInfo.Column("sourceContactId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCrmLeads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCrmLeads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCrmLeads: TableInfo = TableInfo("crm_leads", _columnsCrmLeads, _foreignKeysCrmLeads,
            _indicesCrmLeads)
        val _existingCrmLeads: TableInfo = read(connection, "crm_leads")
        if (!_infoCrmLeads.equals(_existingCrmLeads)) {
          return ValidationResult(false, """
              |crm_leads(com.example.data.local.LeadEntity).
              | Expected:
              |""".trimMargin() + _infoCrmLeads + """
              |
              | Found:
              |""".trimMargin() + _existingCrmLeads)
        }
        val _columnsLeadNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLeadNotes.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("leadId", TableInfo.Column("leadId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("noteType", TableInfo.Column("noteType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("authorAgent", TableInfo.Column("authorAgent", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadNotes.put("tasksSerialized", TableInfo.Column("tasksSerialized", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLeadNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLeadNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLeadNotes: TableInfo = TableInfo("lead_notes", _columnsLeadNotes,
            _foreignKeysLeadNotes, _indicesLeadNotes)
        val _existingLeadNotes: TableInfo = read(connection, "lead_notes")
        if (!_infoLeadNotes.equals(_existingLeadNotes)) {
          return ValidationResult(false, """
              |lead_notes(com.example.data.local.LeadNoteEntity).
              | Expected:
              |""".trimMargin() + _infoLeadNotes + """
              |
              | Found:
              |""".trimMargin() + _existingLeadNotes)
        }
        // Reached only when all three tables match; a successful result carries no message.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: no FTS shadow tables and no database views sit on top of the three
    // tracked tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "property_listings",
        "crm_leads", "lead_notes")
  }

  public override fun clearAllTables() {
    // Deletes the rows of exactly these three tables; an entity added to @Database also has to be
    // added here, in the tracker list and in both schema callbacks.
    super.performClear(false, "property_listings", "crm_leads", "lead_notes")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs; ListingDao_Impl
   * exposes that list as a property, and the other two expose it through a getter.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ListingDao::class, ListingDao_Impl.requiredConverters)
    _typeConvertersMap.put(LeadDao::class, LeadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LeadNoteDao::class, LeadNoteDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered, so changes between versions depend on the destructive
   * fallback set in getDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The returned list is empty, so Room receives no automatic migrations from this database.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO instance for this database object.
   */
  public override fun listingDao(): ListingDao = _listingDao.value

  public override fun leadDao(): LeadDao = _leadDao.value

  public override fun leadNoteDao(): LeadNoteDao = _leadNoteDao.value
}
