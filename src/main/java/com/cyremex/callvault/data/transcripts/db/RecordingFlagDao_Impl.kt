/*
 * Stores and reads the moments flagged in recordings through Room, one row per displayName and
 * atMs pair. addAll hands its list to an insert adapter that binds each entry into the same INSERT
 * OR IGNORE statement. flagsFor reads one recording's offsets in ascending order, and remove
 * deletes one exact pair. Writes run on a writable connection inside a transaction; the read runs
 * read-only without one.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecordingFlagDao_Impl(
  __db: RoomDatabase,
) : RecordingFlagDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every addAll call; its bind order, displayName and then atMs,
   * must match the column list in createQuery.
   */
  private val __insertAdapterOfRecordingFlagEntry: EntityInsertAdapter<RecordingFlagEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfRecordingFlagEntry = object : EntityInsertAdapter<RecordingFlagEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `recording_flags` (`displayName`,`atMs`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingFlagEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindLong(2, entity.atMs)
      }
    }
  }

  /**
   * The whole list goes in one transaction; a flag already stored at the same moment is skipped.
   */
  public override suspend fun addAll(flags: List<RecordingFlagEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingFlagEntry.insert(_connection, flags)
  }

  public override suspend fun flagsFor(displayName: String): List<Long> {
    val _sql: String = "SELECT atMs FROM recording_flags WHERE displayName = ? ORDER BY atMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _result: MutableList<Long> = mutableListOf<Long>()
        while (_stmt.step()) {
          val _item: Long
          // atMs is read as a Long, so an offset beyond Int range, such as 3,000,000,000 ms, keeps
          // its value.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both values must match exactly: an atMs that is 1 ms away from the stored moment deletes
   * nothing, and so does a pair that was never stored.
   */
  public override suspend fun remove(displayName: String, atMs: Long) {
    val _sql: String = "DELETE FROM recording_flags WHERE displayName = ? AND atMs = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        _argIndex = 2
        _stmt.bindLong(_argIndex, atMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to String or Long, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
