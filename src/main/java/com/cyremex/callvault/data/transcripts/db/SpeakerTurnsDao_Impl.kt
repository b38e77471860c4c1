/*
 * Implements SpeakerTurnsDao on a RoomDatabase, with at most one speaker_turns row per
 * displayName. Writes go through one insert adapter that replaces whole rows. Each read or delete
 * prepares its own SQL statement on a connection that performSuspending lends it. Reads take a
 * read-only connection with no transaction. upsert and deleteFor take a writable connection inside
 * a transaction. Every read finds the six columns by name, builds SpeakerTurnsEntry in constructor
 * order and closes its statement in a finally block.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class SpeakerTurnsDao_Impl(
  __db: RoomDatabase,
) : SpeakerTurnsDao {
  /**
   * The only source of connections for every method; init assigns it once.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each upsert call.
   */
  private val __insertAdapterOfSpeakerTurnsEntry: EntityInsertAdapter<SpeakerTurnsEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfSpeakerTurnsEntry = object : EntityInsertAdapter<SpeakerTurnsEntry>() {
      // OR REPLACE makes a write for an existing displayName (the primary key) delete the old row
      // and insert the new one, so no column keeps its old value.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `speaker_turns` (`displayName`,`turns`,`outgoing`,`observedMap`,`updatedAt`,`confirmed`) VALUES (?,?,?,?,?,?)"

      // Placeholder positions 1 to 6 must follow the column list in createQuery: displayName,
      // turns, outgoing, observedMap, updatedAt, confirmed.
      protected override fun bind(statement: SQLiteStatement, entity: SpeakerTurnsEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.turns)
        // Booleans are stored as INTEGER 1 or 0.
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.observedMap)
        statement.bindLong(5, entity.updatedAt)
        // confirmed uses the same encoding as outgoing, written as a Long directly instead of
        // through an Int.
        statement.bindLong(6, if (entity.confirmed) 1L else 0L)
      }
    }
  }

  /**
   * Inserting a second entry with the same displayName overwrites the first, including confirmed.
   */
  public override suspend fun upsert(entry: SpeakerTurnsEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSpeakerTurnsEntry.insert(_connection, entry)
  }

  /**
   * Returns null when no row has this displayName.
   */
  public override suspend fun turnsFor(displayName: String): SpeakerTurnsEntry? {
    val _sql: String = "SELECT * FROM speaker_turns WHERE displayName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        // The indices come from the column names, so they do not depend on the column order of
        // SELECT *. A missing column throws before any row is read.
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTurns: Int = getColumnIndexOrThrow(_stmt, "turns")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfObservedMap: Int = getColumnIndexOrThrow(_stmt, "observedMap")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _result: SpeakerTurnsEntry?
        if (_stmt.step()) {
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTurns: String
          _tmpTurns = _stmt.getText(_columnIndexOfTurns)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          // Any nonzero stored value reads as true, so 2 gives true as well as 1.
          _tmpOutgoing = _tmp != 0
          val _tmpObservedMap: String
          _tmpObservedMap = _stmt.getText(_columnIndexOfObservedMap)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SpeakerTurnsEntry(_tmpDisplayName,_tmpTurns,_tmpOutgoing,_tmpObservedMap,_tmpUpdatedAt,_stmt.getLong(_columnIndexOfConfirmed) != 0L)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs whether mapping returned or threw, so the statement never outlives the block.
        _stmt.close()
      }
    }
  }

  /**
   * Returns incoming calls (outgoing = 0) whose turns text is not exactly '[]', newest updatedAt
   * first. For example, limit 3 with five matching rows returns the three largest updatedAt
   * values, and limit 0 returns an empty list.
   */
  public override suspend fun recentObservations(limit: Int): List<SpeakerTurnsEntry> {
    val _sql: String = "SELECT * FROM speaker_turns WHERE outgoing = 0 AND turns != '[]' ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTurns: Int = getColumnIndexOrThrow(_stmt, "turns")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfObservedMap: Int = getColumnIndexOrThrow(_stmt, "observedMap")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _result: MutableList<SpeakerTurnsEntry> = mutableListOf<SpeakerTurnsEntry>()
        // Each step adds one entry in query order. When no row matches, the list stays empty.
        while (_stmt.step()) {
          val _item: SpeakerTurnsEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTurns: String
          _tmpTurns = _stmt.getText(_columnIndexOfTurns)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpObservedMap: String
          _tmpObservedMap = _stmt.getText(_columnIndexOfObservedMap)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SpeakerTurnsEntry(_tmpDisplayName,_tmpTurns,_tmpOutgoing,_tmpObservedMap,_tmpUpdatedAt,_stmt.getLong(_columnIndexOfConfirmed) != 0L)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as recentObservations except for outgoing = 1: calls placed from this phone with heard
   * turns, newest first.
   */
  public override suspend fun recentOutgoing(limit: Int): List<SpeakerTurnsEntry> {
    // A negative limit binds as is, and SQLite reads it as no limit at all.
    val _sql: String = "SELECT * FROM speaker_turns WHERE outgoing = 1 AND turns != '[]' ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTurns: Int = getColumnIndexOrThrow(_stmt, "turns")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfObservedMap: Int = getColumnIndexOrThrow(_stmt, "observedMap")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _result: MutableList<SpeakerTurnsEntry> = mutableListOf<SpeakerTurnsEntry>()
        while (_stmt.step()) {
          val _item: SpeakerTurnsEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTurns: String
          _tmpTurns = _stmt.getText(_columnIndexOfTurns)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpObservedMap: String
          _tmpObservedMap = _stmt.getText(_columnIndexOfObservedMap)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SpeakerTurnsEntry(_tmpDisplayName,_tmpTurns,_tmpOutgoing,_tmpObservedMap,_tmpUpdatedAt,_stmt.getLong(_columnIndexOfConfirmed) != 0L)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A name with no row deletes nothing and raises no error. The single step runs the DELETE inside
   * a write transaction.
   */
  public override suspend fun deleteFor(displayName: String) {
    val _sql: String = "DELETE FROM speaker_turns WHERE displayName = ?"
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

  public companion object {
    /**
     * The Boolean column is mapped inline, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
