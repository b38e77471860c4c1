/*
 * Runs the favourite queries against a RoomDatabase using prepared SQLite statements. Each method
 * prepares its SQL, binds the display name as parameter 1 where the query has one, steps through
 * the rows and closes the statement in finally, so the statement is released even if reading
 * throws. Observed queries go through createFlow, which runs the block again whenever
 * recording_favourites is invalidated. One-shot reads and writes go through performSuspending:
 * reads are read-only and outside a transaction, writes use a writable connection inside one.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecordingFavouriteDao_Impl(
  __db: RoomDatabase,
) : RecordingFavouriteDao {
  /**
   * The only state the class holds: the database that every query runs against, assigned once in
   * init.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun observeIsFavourite(displayName: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM recording_favourites WHERE displayName = ?)"
    // Invalidation works per table, so starring or unstarring any recording re-runs this query,
    // not only a change to this displayName.
    return createFlow(__db, false, arrayOf("recording_favourites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _result: Boolean
        // EXISTS always yields one row holding 1 or 0.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the EXISTS result as an integer, so 1 becomes true and 0 becomes false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<String>> {
    val _sql: String = "SELECT displayName FROM recording_favourites"
    // The query has no ORDER BY, so names arrive in the order SQLite scans the table; with no
    // favourites the flow emits an empty list.
    return createFlow(__db, false, arrayOf("recording_favourites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allFavourites(): List<String> {
    val _sql: String = "SELECT displayName FROM recording_favourites"
    // The flags true, false mean read-only and outside a transaction, the same pair that every
    // one-shot read in this class uses.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(displayName: String) {
    val _sql: String = "INSERT OR IGNORE INTO recording_favourites (displayName) VALUES (?)"
    // The flags false, true mean writable and inside a transaction. The single step runs the
    // INSERT, and OR IGNORE passes over a name that is already present without throwing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFor(displayName: String) {
    val _sql: String = "DELETE FROM recording_favourites WHERE displayName = ?"
    // Deleting a name that has no row matches nothing and throws nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFavourite(displayName: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM recording_favourites WHERE displayName = ?)"
    // Answers the same question as observeIsFavourite, but only once, without subscribing to later
    // changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The one column is a String, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
