/*
 * Implements ListingDao on a RoomDatabase by turning ListingEntity objects into rows of the
 * property_listings table and back. Writes go through one shared insert adapter or a prepared
 * DELETE. Reads map each result row, column by column, into a new ListingEntity. The suspend
 * methods run inside performSuspending, with the read-only and in-transaction flags chosen per
 * call, while getAllListings returns a Flow from createFlow that reruns its query whenever
 * property_listings is invalidated. Each call prepares its own statement and closes it in a
 * finally block, so the database and the adapter are the only shared state.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ListingDao_Impl(
  private val __db: RoomDatabase,
) : ListingDao {
  /**
   * Built once per DAO instance and reused by both insert methods. Its SQL column list and its
   * bind positions must stay in the same order, or values land in the wrong columns.
   */
  private val __insertAdapterOfListingEntity: EntityInsertAdapter<ListingEntity> = object :
      EntityInsertAdapter<ListingEntity>() {
    // The 22 column names match the 22 placeholders one for one. OR REPLACE means that when a new
    // row breaks a primary-key or unique constraint, SQLite deletes the clashing row and inserts
    // the new one instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `property_listings` (`mlsId`,`address`,`city`,`state`,`zipCode`,`listPrice`,`originalPrice`,`beds`,`baths`,`sqft`,`lotSizeSqft`,`propertyType`,`status`,`daysOnMarket`,`listingAgent`,`listingOffice`,`photoUrl`,`hoaMonthly`,`propertyTaxYearly`,`schoolRating`,`keyFeaturesJoined`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds by 1-based position in the column order of the INSERT above. Strings use bindText and
    // Doubles use bindDouble. Int fields are widened to Long, because bindLong is the only integer
    // binder on SQLiteStatement.
    protected override fun bind(statement: SQLiteStatement, entity: ListingEntity) {
        statement.bindText(1, entity.mlsId)
        statement.bindText(2, entity.address)
        statement.bindText(3, entity.city)
        statement.bindText(4, entity.state)
        statement.bindText(5, entity.zipCode)
        statement.bindDouble(6, entity.listPrice)
        statement.bindDouble(7, entity.originalPrice)
        // For example, beds = 3 is bound as 3L, and the readers below narrow it back with
        // getLong(...).toInt(), so Int values survive the round trip unchanged.
        statement.bindLong(8, entity.beds.toLong())
        statement.bindDouble(9, entity.baths)
        statement.bindLong(10, entity.sqft.toLong())
        statement.bindLong(11, entity.lotSizeSqft.toLong())
        statement.bindText(12, entity.propertyType)
        statement.bindText(13, entity.status)
        statement.bindLong(14, entity.daysOnMarket.toLong())
        statement.bindText(15, entity.listingAgent)
        statement.bindText(16, entity.listingOffice)
        statement.bindText(17, entity.photoUrl)
        statement.bindDouble(18, entity.hoaMonthly)
        statement.bindDouble(19, entity.propertyTaxYearly)
        statement.bindLong(20, entity.schoolRating.toLong())
        statement.bindText(21, entity.keyFeaturesJoined)
        statement.bindText(22, entity.description)
      }
    }

  /**
   * Passes true as the third argument to performSuspending, so the whole list is inserted in one
   * transaction on a writable connection. If one row fails, the rows before it in the batch are
   * rolled back with it. An empty list steps no statement and so writes no row.
   */
  public override suspend fun insertListings(listings: List<ListingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfListingEntity.insert(_connection, listings)
  }

  /**
   * Uses the same adapter, and so the same replace-on-conflict rule, for a single entity.
   */
  public override suspend fun insertListing(listing: ListingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfListingEntity.insert(_connection, listing)
  }

  /**
   * Not suspend: it returns a cold Flow. createFlow watches the tables named in the array, and
   * after each change to property_listings it runs the block again and emits a freshly built list.
   * Rows are sorted by listPrice from highest to lowest; the SQL sets no order among rows with
   * equal prices.
   */
  public override fun getAllListings(): Flow<List<ListingEntity>> {
    val _sql: String = "SELECT * FROM property_listings ORDER BY listPrice DESC"
    // The false argument means each rerun of the query is not wrapped in its own transaction.
    return createFlow(__db, false, arrayOf("property_listings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once, before any row is read, because SELECT * takes its
        // column order from the table definition. If a named column is missing,
        // getColumnIndexOrThrow throws instead of reading the wrong column.
        val _columnIndexOfMlsId: Int = getColumnIndexOrThrow(_stmt, "mlsId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfZipCode: Int = getColumnIndexOrThrow(_stmt, "zipCode")
        val _columnIndexOfListPrice: Int = getColumnIndexOrThrow(_stmt, "listPrice")
        val _columnIndexOfOriginalPrice: Int = getColumnIndexOrThrow(_stmt, "originalPrice")
        val _columnIndexOfBeds: Int = getColumnIndexOrThrow(_stmt, "beds")
        val _columnIndexOfBaths: Int = getColumnIndexOrThrow(_stmt, "baths")
        val _columnIndexOfSqft: Int = getColumnIndexOrThrow(_stmt, "sqft")
        val _columnIndexOfLotSizeSqft: Int = getColumnIndexOrThrow(_stmt, "lotSizeSqft")
        val _columnIndexOfPropertyType: Int = getColumnIndexOrThrow(_stmt, "propertyType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDaysOnMarket: Int = getColumnIndexOrThrow(_stmt, "daysOnMarket")
        val _columnIndexOfListingAgent: Int = getColumnIndexOrThrow(_stmt, "listingAgent")
        val _columnIndexOfListingOffice: Int = getColumnIndexOrThrow(_stmt, "listingOffice")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfHoaMonthly: Int = getColumnIndexOrThrow(_stmt, "hoaMonthly")
        val _columnIndexOfPropertyTaxYearly: Int = getColumnIndexOrThrow(_stmt, "propertyTaxYearly")
        val _columnIndexOfSchoolRating: Int = getColumnIndexOrThrow(_stmt, "schoolRating")
        val _columnIndexOfKeyFeaturesJoined: Int = getColumnIndexOrThrow(_stmt, "keyFeaturesJoined")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        // Starts empty, so a table with no rows gives an empty list rather than null.
        val _result: MutableList<ListingEntity> = mutableListOf()
        // Each step() moves to the next row and returns false once the rows run out, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: ListingEntity
          val _tmpMlsId: String
          _tmpMlsId = _stmt.getText(_columnIndexOfMlsId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpZipCode: String
          _tmpZipCode = _stmt.getText(_columnIndexOfZipCode)
          val _tmpListPrice: Double
          _tmpListPrice = _stmt.getDouble(_columnIndexOfListPrice)
          val _tmpOriginalPrice: Double
          _tmpOriginalPrice = _stmt.getDouble(_columnIndexOfOriginalPrice)
          val _tmpBeds: Int
          // Integer columns come back as Long and are narrowed with toInt, which keeps only the
          // low 32 bits. Values written from Int fields therefore come back exactly as they were.
          _tmpBeds = _stmt.getLong(_columnIndexOfBeds).toInt()
          val _tmpBaths: Double
          _tmpBaths = _stmt.getDouble(_columnIndexOfBaths)
          val _tmpSqft: Int
          _tmpSqft = _stmt.getLong(_columnIndexOfSqft).toInt()
          val _tmpLotSizeSqft: Int
          _tmpLotSizeSqft = _stmt.getLong(_columnIndexOfLotSizeSqft).toInt()
          val _tmpPropertyType: String
          _tmpPropertyType = _stmt.getText(_columnIndexOfPropertyType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDaysOnMarket: Int
          _tmpDaysOnMarket = _stmt.getLong(_columnIndexOfDaysOnMarket).toInt()
          val _tmpListingAgent: String
          _tmpListingAgent = _stmt.getText(_columnIndexOfListingAgent)
          val _tmpListingOffice: String
          _tmpListingOffice = _stmt.getText(_columnIndexOfListingOffice)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpHoaMonthly: Double
          _tmpHoaMonthly = _stmt.getDouble(_columnIndexOfHoaMonthly)
          val _tmpPropertyTaxYearly: Double
          _tmpPropertyTaxYearly = _stmt.getDouble(_columnIndexOfPropertyTaxYearly)
          val _tmpSchoolRating: Int
          _tmpSchoolRating = _stmt.getLong(_columnIndexOfSchoolRating).toInt()
          val _tmpKeyFeaturesJoined: String
          _tmpKeyFeaturesJoined = _stmt.getText(_columnIndexOfKeyFeaturesJoined)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          // Arguments are positional, in the same order as the column list, so they must follow
          // the parameter order of the ListingEntity constructor.
          _item = ListingEntity(_tmpMlsId,_tmpAddress,_tmpCity,_tmpState,_tmpZipCode,_tmpListPrice,_tmpOriginalPrice,_tmpBeds,_tmpBaths,_tmpSqft,_tmpLotSizeSqft,_tmpPropertyType,_tmpStatus,_tmpDaysOnMarket,_tmpListingAgent,_tmpListingOffice,_tmpPhotoUrl,_tmpHoaMonthly,_tmpPropertyTaxYearly,_tmpSchoolRating,_tmpKeyFeaturesJoined,_tmpDescription)
          _result.add(_item)
        }
        // The last expression of the try is the block's value, and that is what the flow emits.
        _result
      } finally {
        // Runs even if mapping throws, so the prepared statement is always released before the
        // exception spreads.
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection without a transaction. The caller gets null when no row has the
   * given mlsId.
   */
  public override suspend fun getListingById(mlsId: String): ListingEntity? {
    // LIMIT 1 stops the query after the first match, so at most one row is ever stepped.
    val _sql: String = "SELECT * FROM property_listings WHERE mlsId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Fills the only placeholder; SQLite parameter indices start at 1, not 0.
        _stmt.bindText(_argIndex, mlsId)
        // The lookups run after binding and before stepping; binding changes parameter values, not
        // the result columns.
        val _columnIndexOfMlsId: Int = getColumnIndexOrThrow(_stmt, "mlsId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfZipCode: Int = getColumnIndexOrThrow(_stmt, "zipCode")
        val _columnIndexOfListPrice: Int = getColumnIndexOrThrow(_stmt, "listPrice")
        val _columnIndexOfOriginalPrice: Int = getColumnIndexOrThrow(_stmt, "originalPrice")
        val _columnIndexOfBeds: Int = getColumnIndexOrThrow(_stmt, "beds")
        val _columnIndexOfBaths: Int = getColumnIndexOrThrow(_stmt, "baths")
        val _columnIndexOfSqft: Int = getColumnIndexOrThrow(_stmt, "sqft")
        val _columnIndexOfLotSizeSqft: Int = getColumnIndexOrThrow(_stmt, "lotSizeSqft")
        val _columnIndexOfPropertyType: Int = getColumnIndexOrThrow(_stmt, "propertyType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDaysOnMarket: Int = getColumnIndexOrThrow(_stmt, "daysOnMarket")
        val _columnIndexOfListingAgent: Int = getColumnIndexOrThrow(_stmt, "listingAgent")
        val _columnIndexOfListingOffice: Int = getColumnIndexOrThrow(_stmt, "listingOffice")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfHoaMonthly: Int = getColumnIndexOrThrow(_stmt, "hoaMonthly")
        val _columnIndexOfPropertyTaxYearly: Int = getColumnIndexOrThrow(_stmt, "propertyTaxYearly")
        val _columnIndexOfSchoolRating: Int = getColumnIndexOrThrow(_stmt, "schoolRating")
        val _columnIndexOfKeyFeaturesJoined: Int = getColumnIndexOrThrow(_stmt, "keyFeaturesJoined")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: ListingEntity?
        if (_stmt.step()) {
          val _tmpMlsId: String
          _tmpMlsId = _stmt.getText(_columnIndexOfMlsId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpZipCode: String
          _tmpZipCode = _stmt.getText(_columnIndexOfZipCode)
          val _tmpListPrice: Double
          _tmpListPrice = _stmt.getDouble(_columnIndexOfListPrice)
          val _tmpOriginalPrice: Double
          _tmpOriginalPrice = _stmt.getDouble(_columnIndexOfOriginalPrice)
          val _tmpBeds: Int
          _tmpBeds = _stmt.getLong(_columnIndexOfBeds).toInt()
          val _tmpBaths: Double
          _tmpBaths = _stmt.getDouble(_columnIndexOfBaths)
          val _tmpSqft: Int
          _tmpSqft = _stmt.getLong(_columnIndexOfSqft).toInt()
          val _tmpLotSizeSqft: Int
          _tmpLotSizeSqft = _stmt.getLong(_columnIndexOfLotSizeSqft).toInt()
          val _tmpPropertyType: String
          _tmpPropertyType = _stmt.getText(_columnIndexOfPropertyType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDaysOnMarket: Int
          _tmpDaysOnMarket = _stmt.getLong(_columnIndexOfDaysOnMarket).toInt()
          val _tmpListingAgent: String
          _tmpListingAgent = _stmt.getText(_columnIndexOfListingAgent)
          val _tmpListingOffice: String
          _tmpListingOffice = _stmt.getText(_columnIndexOfListingOffice)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpHoaMonthly: Double
          _tmpHoaMonthly = _stmt.getDouble(_columnIndexOfHoaMonthly)
          val _tmpPropertyTaxYearly: Double
          _tmpPropertyTaxYearly = _stmt.getDouble(_columnIndexOfPropertyTaxYearly)
          val _tmpSchoolRating: Int
          _tmpSchoolRating = _stmt.getLong(_columnIndexOfSchoolRating).toInt()
          val _tmpKeyFeaturesJoined: String
          _tmpKeyFeaturesJoined = _stmt.getText(_columnIndexOfKeyFeaturesJoined)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _result = ListingEntity(_tmpMlsId,_tmpAddress,_tmpCity,_tmpState,_tmpZipCode,_tmpListPrice,_tmpOriginalPrice,_tmpBeds,_tmpBaths,_tmpSqft,_tmpLotSizeSqft,_tmpPropertyType,_tmpStatus,_tmpDaysOnMarket,_tmpListingAgent,_tmpListingOffice,_tmpPhotoUrl,_tmpHoaMonthly,_tmpPropertyTaxYearly,_tmpSchoolRating,_tmpKeyFeaturesJoined,_tmpDescription)
        } else {
          // A missing id is not an error here; it is reported as null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and non-transactional, like getListingById.
   */
  public override suspend fun getListingCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM property_listings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) yields a single result column, so index 0 is used instead of a name lookup.
          // With 12 stored listings, getLong(0) returns 12L and toInt gives 12.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) without GROUP BY always returns exactly one row, so this branch only covers a
          // step that produces no row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun deleteListing(mlsId: String) {
    val _sql: String = "DELETE FROM property_listings WHERE mlsId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mlsId)
        // A single step executes the DELETE. An mlsId that matches no row deletes nothing and
        // raises no error.
        _stmt.step()
      } finally {
        // The statement is closed whether or not the delete succeeded.
        _stmt.close()
      }
    }
  }

  /**
   * Holds no state and exposes only the converter list.
   */
  public companion object {
    /**
     * Empty because every entity field is bound and read directly as String, Double or Int, so no
     * type converter classes are needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
