/*
 * Implements LeadDao against the crm_leads table of a Room database, turning LeadEntity objects
 * into SQLite rows and back by hand. Writes go through one insert adapter built in init, which
 * fills 18 positional parameters in the same column order as its INSERT statement. Reads prepare a
 * statement, look up each column index by name, step through the rows and rebuild LeadEntity
 * objects, and they close the statement in a finally block. Suspending calls run through
 * performSuspending with read-only or write-in-transaction flags. getAllLeads instead returns a
 * Flow that reruns its query when Room reports a change to crm_leads. Booleans are stored as
 * integers, and interestedMlsId and sourceContactId are the only columns that are bound or read as
 * NULL.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNCHECKED_CAST")
public class LeadDao_Impl(
  __db: RoomDatabase,
) : LeadDao {
  /**
   * The database that every query and insert in this class runs against, assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * A single adapter shared by insertLeads and insertLead, so both use the same SQL and the same
   * binding order.
   */
  private val __insertAdapterOfLeadEntity: EntityInsertAdapter<LeadEntity>

  init {
    this.__db = __db
    // With OR REPLACE, a row that clashes with a unique constraint, such as an existing key, is
    // deleted and the new row is written in its place, so the insert does not fail. Inserting a
    // lead again therefore overwrites every stored column.
    this.__insertAdapterOfLeadEntity = object : EntityInsertAdapter<LeadEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `crm_leads` (`id`,`fullName`,`email`,`phone`,`stage`,`temperature`,`budgetMin`,`budgetMax`,`targetNeighborhood`,`preApproved`,`preApprovalLender`,`preApprovalAmount`,`assignedAgent`,`notes`,`interestedMlsId`,`lastContactTimestamp`,`isSyncedFromContacts`,`sourceContactId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indices start at 1 and must follow the column list in createQuery exactly. For
      // example, budgetMin is the 7th column, so it binds to index 7. Adding or reordering a field
      // means changing both the SQL and this method, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: LeadEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fullName)
        statement.bindText(3, entity.email)
        statement.bindText(4, entity.phone)
        statement.bindText(5, entity.stage)
        statement.bindText(6, entity.temperature)
        statement.bindDouble(7, entity.budgetMin)
        statement.bindDouble(8, entity.budgetMax)
        statement.bindText(9, entity.targetNeighborhood)
        // preApproved is stored as INTEGER 1 or 0. The read paths below treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.preApproved) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.preApprovalLender)
        statement.bindDouble(12, entity.preApprovalAmount)
        statement.bindText(13, entity.assignedAgent)
        statement.bindText(14, entity.notes)
        // The value is copied into a local first, so the null check and the bind see the same
        // value. When it is null, SQL NULL is bound instead of text.
        val _tmpInterestedMlsId: String? = entity.interestedMlsId
        if (_tmpInterestedMlsId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpInterestedMlsId)
        }
        statement.bindLong(16, entity.lastContactTimestamp)
        // isSyncedFromContacts uses the same 1/0 encoding as preApproved.
        val _tmp_1: Int = if (entity.isSyncedFromContacts) 1 else 0
        statement.bindLong(17, _tmp_1.toLong())
        val _tmpSourceContactId: String? = entity.sourceContactId
        if (_tmpSourceContactId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpSourceContactId)
        }
      }
    }
  }

  /**
   * The whole list is inserted inside one write transaction, so the batch is applied as a unit. An
   * exception from any row leaves the block and the transaction does not commit. An empty list
   * inserts nothing.
   */
  public override suspend fun insertLeads(leads: List<LeadEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLeadEntity.insert(_connection, leads)
  }

  /**
   * This takes the same write-transaction path as insertLeads, for a single row, with the same
   * replace-on-conflict behaviour.
   */
  public override suspend fun insertLead(lead: LeadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLeadEntity.insert(_connection, lead)
  }

  /**
   * The Flow emits leads with the most recent contact first. It runs the query again whenever Room
   * marks crm_leads as changed, for example after any insert, update or delete made through this
   * class.
   */
  public override fun getAllLeads(): Flow<List<LeadEntity>> {
    val _sql: String = "SELECT * FROM crm_leads ORDER BY lastContactTimestamp DESC"
    // The false flag makes the query run outside a transaction. The array names the tables whose
    // changes trigger a new emission.
    return createFlow(__db, false, arrayOf("crm_leads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Because SELECT * returns columns in table order, each index is looked up by name for
        // each query run. getColumnIndexOrThrow fails outright when a column is missing, rather
        // than letting the code read the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfTemperature: Int = getColumnIndexOrThrow(_stmt, "temperature")
        val _columnIndexOfBudgetMin: Int = getColumnIndexOrThrow(_stmt, "budgetMin")
        val _columnIndexOfBudgetMax: Int = getColumnIndexOrThrow(_stmt, "budgetMax")
        val _columnIndexOfTargetNeighborhood: Int = getColumnIndexOrThrow(_stmt, "targetNeighborhood")
        val _columnIndexOfPreApproved: Int = getColumnIndexOrThrow(_stmt, "preApproved")
        val _columnIndexOfPreApprovalLender: Int = getColumnIndexOrThrow(_stmt, "preApprovalLender")
        val _columnIndexOfPreApprovalAmount: Int = getColumnIndexOrThrow(_stmt, "preApprovalAmount")
        val _columnIndexOfAssignedAgent: Int = getColumnIndexOrThrow(_stmt, "assignedAgent")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfInterestedMlsId: Int = getColumnIndexOrThrow(_stmt, "interestedMlsId")
        val _columnIndexOfLastContactTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactTimestamp")
        val _columnIndexOfIsSyncedFromContacts: Int = getColumnIndexOrThrow(_stmt, "isSyncedFromContacts")
        val _columnIndexOfSourceContactId: Int = getColumnIndexOrThrow(_stmt, "sourceContactId")
        val _result: MutableList<LeadEntity> = mutableListOf()
        // Each step moves to the next row. With an empty table the loop never runs and the Flow
        // emits an empty list.
        while (_stmt.step()) {
          val _item: LeadEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpTemperature: String
          _tmpTemperature = _stmt.getText(_columnIndexOfTemperature)
          val _tmpBudgetMin: Double
          _tmpBudgetMin = _stmt.getDouble(_columnIndexOfBudgetMin)
          val _tmpBudgetMax: Double
          _tmpBudgetMax = _stmt.getDouble(_columnIndexOfBudgetMax)
          val _tmpTargetNeighborhood: String
          _tmpTargetNeighborhood = _stmt.getText(_columnIndexOfTargetNeighborhood)
          val _tmpPreApproved: Boolean
          val _tmp: Int
          // A stored 0 gives false, and any other integer, such as 1, gives true.
          _tmp = _stmt.getLong(_columnIndexOfPreApproved).toInt()
          _tmpPreApproved = _tmp != 0
          val _tmpPreApprovalLender: String
          _tmpPreApprovalLender = _stmt.getText(_columnIndexOfPreApprovalLender)
          val _tmpPreApprovalAmount: Double
          _tmpPreApprovalAmount = _stmt.getDouble(_columnIndexOfPreApprovalAmount)
          val _tmpAssignedAgent: String
          _tmpAssignedAgent = _stmt.getText(_columnIndexOfAssignedAgent)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpInterestedMlsId: String?
          if (_stmt.isNull(_columnIndexOfInterestedMlsId)) {
            _tmpInterestedMlsId = null
          } else {
            _tmpInterestedMlsId = _stmt.getText(_columnIndexOfInterestedMlsId)
          }
          val _tmpLastContactTimestamp: Long
          _tmpLastContactTimestamp = _stmt.getLong(_columnIndexOfLastContactTimestamp)
          val _tmpIsSyncedFromContacts: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSyncedFromContacts).toInt()
          _tmpIsSyncedFromContacts = _tmp_1 != 0
          val _tmpSourceContactId: String?
          if (_stmt.isNull(_columnIndexOfSourceContactId)) {
            _tmpSourceContactId = null
          } else {
            _tmpSourceContactId = _stmt.getText(_columnIndexOfSourceContactId)
          }
          // The constructor arguments are positional and must follow LeadEntity's parameter order.
          // Several neighbouring parameters share a type, so a swap would still compile.
          _item = LeadEntity(_tmpId,_tmpFullName,_tmpEmail,_tmpPhone,_tmpStage,_tmpTemperature,_tmpBudgetMin,_tmpBudgetMax,_tmpTargetNeighborhood,_tmpPreApproved,_tmpPreApprovalLender,_tmpPreApprovalAmount,_tmpAssignedAgent,_tmpNotes,_tmpInterestedMlsId,_tmpLastContactTimestamp,_tmpIsSyncedFromContacts,_tmpSourceContactId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when reading a column throws, so a failed emission does not
        // leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * This read-only call runs outside a transaction. LIMIT 1 stops at the first matching row, and
   * the method returns null when no row has this id.
   */
  public override suspend fun getLeadById(id: String): LeadEntity? {
    val _sql: String = "SELECT * FROM crm_leads WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the single ? placeholder in the WHERE clause.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfTemperature: Int = getColumnIndexOrThrow(_stmt, "temperature")
        val _columnIndexOfBudgetMin: Int = getColumnIndexOrThrow(_stmt, "budgetMin")
        val _columnIndexOfBudgetMax: Int = getColumnIndexOrThrow(_stmt, "budgetMax")
        val _columnIndexOfTargetNeighborhood: Int = getColumnIndexOrThrow(_stmt, "targetNeighborhood")
        val _columnIndexOfPreApproved: Int = getColumnIndexOrThrow(_stmt, "preApproved")
        val _columnIndexOfPreApprovalLender: Int = getColumnIndexOrThrow(_stmt, "preApprovalLender")
        val _columnIndexOfPreApprovalAmount: Int = getColumnIndexOrThrow(_stmt, "preApprovalAmount")
        val _columnIndexOfAssignedAgent: Int = getColumnIndexOrThrow(_stmt, "assignedAgent")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfInterestedMlsId: Int = getColumnIndexOrThrow(_stmt, "interestedMlsId")
        val _columnIndexOfLastContactTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactTimestamp")
        val _columnIndexOfIsSyncedFromContacts: Int = getColumnIndexOrThrow(_stmt, "isSyncedFromContacts")
        val _columnIndexOfSourceContactId: Int = getColumnIndexOrThrow(_stmt, "sourceContactId")
        val _result: LeadEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFullName: String
          _tmpFullName = _stmt.getText(_columnIndexOfFullName)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpTemperature: String
          _tmpTemperature = _stmt.getText(_columnIndexOfTemperature)
          val _tmpBudgetMin: Double
          _tmpBudgetMin = _stmt.getDouble(_columnIndexOfBudgetMin)
          val _tmpBudgetMax: Double
          _tmpBudgetMax = _stmt.getDouble(_columnIndexOfBudgetMax)
          val _tmpTargetNeighborhood: String
          _tmpTargetNeighborhood = _stmt.getText(_columnIndexOfTargetNeighborhood)
          val _tmpPreApproved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPreApproved).toInt()
          _tmpPreApproved = _tmp != 0
          val _tmpPreApprovalLender: String
          _tmpPreApprovalLender = _stmt.getText(_columnIndexOfPreApprovalLender)
          val _tmpPreApprovalAmount: Double
          _tmpPreApprovalAmount = _stmt.getDouble(_columnIndexOfPreApprovalAmount)
          val _tmpAssignedAgent: String
          _tmpAssignedAgent = _stmt.getText(_columnIndexOfAssignedAgent)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpInterestedMlsId: String?
          if (_stmt.isNull(_columnIndexOfInterestedMlsId)) {
            _tmpInterestedMlsId = null
          } else {
            _tmpInterestedMlsId = _stmt.getText(_columnIndexOfInterestedMlsId)
          }
          val _tmpLastContactTimestamp: Long
          _tmpLastContactTimestamp = _stmt.getLong(_columnIndexOfLastContactTimestamp)
          val _tmpIsSyncedFromContacts: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSyncedFromContacts).toInt()
          _tmpIsSyncedFromContacts = _tmp_1 != 0
          val _tmpSourceContactId: String?
          if (_stmt.isNull(_columnIndexOfSourceContactId)) {
            _tmpSourceContactId = null
          } else {
            _tmpSourceContactId = _stmt.getText(_columnIndexOfSourceContactId)
          }
          _result = LeadEntity(_tmpId,_tmpFullName,_tmpEmail,_tmpPhone,_tmpStage,_tmpTemperature,_tmpBudgetMin,_tmpBudgetMax,_tmpTargetNeighborhood,_tmpPreApproved,_tmpPreApprovalLender,_tmpPreApprovalAmount,_tmpAssignedAgent,_tmpNotes,_tmpInterestedMlsId,_tmpLastContactTimestamp,_tmpIsSyncedFromContacts,_tmpSourceContactId)
        } else {
          // No matching row, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0 fallback is reached only if step returns false.
   */
  public override suspend fun getLeadCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM crm_leads"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count sits in column 0 of the single result row. A table of 3 leads gives 3.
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
   * This sets the stage and lastContactTimestamp together inside a write transaction. Since
   * getAllLeads orders by lastContactTimestamp, passing a newer timestamp moves this lead to the
   * front of the next emission. An id that matches no row changes nothing and raises no error.
   */
  public override suspend fun updateLeadStage(
    id: String,
    stage: String,
    timestamp: Long,
  ) {
    val _sql: String = "UPDATE crm_leads SET stage = ?, lastContactTimestamp = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows the order of the placeholders in the SQL: stage first, then timestamp,
        // then id.
        _stmt.bindText(_argIndex, stage)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // step runs the UPDATE. Its result is ignored, so callers are not told how many rows
        // changed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This deletes inside a write transaction. An id that is not present leaves the table unchanged
   * and does not fail.
   */
  public override suspend fun deleteLead(id: String) {
    val _sql: String = "DELETE FROM crm_leads WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Running the DELETE triggers invalidation, so any collector of getAllLeads gets a new
        // list without the removed lead.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every LeadEntity field shown here maps to SQLite text, real or
     * integer values directly, with no converter needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
