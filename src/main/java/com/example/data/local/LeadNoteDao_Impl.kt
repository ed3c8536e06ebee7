/*
 * Implements the lead-note queries against the lead_notes table of a Room database. Both writes
 * share one insert adapter that binds each entity's eight fields in column order. Reads prepare a
 * statement, map every row into a LeadNoteEntity and close the statement in a finally block. The
 * two list queries return Flows that re-run whenever lead_notes changes, so an insert or delete
 * made here pushes a fresh newest-first list to collectors.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class LeadNoteDao_Impl(
  __db: RoomDatabase,
) : LeadNoteDao {
  /**
   * Database every operation runs against; it is set once in init from the constructor argument of
   * the same name.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by both insert methods; its query text and bind order must stay in step,
   * since each placeholder index maps to one column position.
   */
  private val __insertAdapterOfLeadNoteEntity: EntityInsertAdapter<LeadNoteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLeadNoteEntity = object : EntityInsertAdapter<LeadNoteEntity>() {
      // OR REPLACE makes a row with an already stored id overwrite the old row instead of failing,
      // so saving an edited note is the same call as adding one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lead_notes` (`id`,`leadId`,`title`,`noteType`,`content`,`timestamp`,`authorAgent`,`tasksSerialized`) VALUES (?,?,?,?,?,?,?,?)"

      // Indexes are 1-based and follow the column list above: timestamp is bound as a long and
      // every other field as text.
      protected override fun bind(statement: SQLiteStatement, entity: LeadNoteEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.leadId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.noteType)
        statement.bindText(5, entity.content)
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.authorAgent)
        statement.bindText(8, entity.tasksSerialized)
      }
    }
  }

  /**
   * Runs on a writable connection inside one transaction, so if any row fails the whole list is
   * rolled back; an empty list writes nothing.
   */
  public override suspend fun insertNotes(notes: List<LeadNoteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLeadNoteEntity.insert(_connection, notes)
  }

  public override suspend fun insertNote(note: LeadNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLeadNoteEntity.insert(_connection, note)
  }

  /**
   * The Flow watches the whole lead_notes table, so collectors get a new list after any write to
   * it, including writes for other leads.
   */
  public override fun getNotesForLead(leadId: String): Flow<List<LeadNoteEntity>> {
    val _sql = "SELECT * FROM lead_notes WHERE leadId = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("lead_notes")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        // The single placeholder takes the lead id; a lead with no notes yields an empty list
        // rather than an error.
        _stmt.bindText(_argIndex, leadId)
        // Columns are looked up by name once per query run, and a missing column throws before any
        // row is read.
        val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadId = getColumnIndexOrThrow(_stmt, "leadId")
        val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNoteType = getColumnIndexOrThrow(_stmt, "noteType")
        val _columnIndexOfContent = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAuthorAgent = getColumnIndexOrThrow(_stmt, "authorAgent")
        val _columnIndexOfTasksSerialized = getColumnIndexOrThrow(_stmt, "tasksSerialized")
        val _result: MutableList<LeadNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LeadNoteEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLeadId: String
          _tmpLeadId = _stmt.getText(_columnIndexOfLeadId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNoteType: String
          _tmpNoteType = _stmt.getText(_columnIndexOfNoteType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpAuthorAgent: String
          _tmpAuthorAgent = _stmt.getText(_columnIndexOfAuthorAgent)
          val _tmpTasksSerialized: String
          _tmpTasksSerialized = _stmt.getText(_columnIndexOfTasksSerialized)
          // Arguments are positional, so their order must match the LeadNoteEntity constructor.
          _item = LeadNoteEntity(_tmpId,_tmpLeadId,_tmpTitle,_tmpNoteType,_tmpContent,_tmpTimestamp,_tmpAuthorAgent,_tmpTasksSerialized)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as getNotesForLead but across every lead; notes stamped 100, 300 and 200 come
   * out as 300, 200, 100.
   */
  public override fun getAllNotes(): Flow<List<LeadNoteEntity>> {
    val _sql = "SELECT * FROM lead_notes ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("lead_notes")) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadId = getColumnIndexOrThrow(_stmt, "leadId")
        val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNoteType = getColumnIndexOrThrow(_stmt, "noteType")
        val _columnIndexOfContent = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAuthorAgent = getColumnIndexOrThrow(_stmt, "authorAgent")
        val _columnIndexOfTasksSerialized = getColumnIndexOrThrow(_stmt, "tasksSerialized")
        val _result: MutableList<LeadNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LeadNoteEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLeadId: String
          _tmpLeadId = _stmt.getText(_columnIndexOfLeadId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNoteType: String
          _tmpNoteType = _stmt.getText(_columnIndexOfNoteType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpAuthorAgent: String
          _tmpAuthorAgent = _stmt.getText(_columnIndexOfAuthorAgent)
          val _tmpTasksSerialized: String
          _tmpTasksSerialized = _stmt.getText(_columnIndexOfTasksSerialized)
          _item = LeadNoteEntity(_tmpId,_tmpLeadId,_tmpTitle,_tmpNoteType,_tmpContent,_tmpTimestamp,_tmpAuthorAgent,_tmpTasksSerialized)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses a read-only connection without a transaction; COUNT(*) returns one row, so the 0 branch
   * covers only a step that yields nothing.
   */
  public override suspend fun getNoteCount(): Int {
    val _sql = "SELECT COUNT(*) FROM lead_notes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is not stored changes no rows and does not throw.
   */
  public override suspend fun deleteNote(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql = "DELETE FROM lead_notes WHERE id = ?"
    val _stmt = _connection.prepare(_sql)
    try {
      var _argIndex = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or a long, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
