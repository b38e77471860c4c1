/*
 * Reads and writes recording labels through Room; each row holds a display name, a label and an
 * optional subtitle. Both reads map rows the same way: they look up column positions by name once,
 * then build one RecordingLabelEntry per row, turning a SQL NULL subtitle into null. upsertAll
 * relies on an upsert adapter that pairs an INSERT with an UPDATE keyed by displayName, so a label
 * that is already stored is overwritten rather than added twice. observeAll wraps the same query
 * in createFlow, so callers get the full list again after each write to recording_labels.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecordingLabelDao_Impl(
  __db: RoomDatabase,
) : RecordingLabelDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfRecordingLabelEntry: EntityUpsertAdapter<RecordingLabelEntry>

  init {
    this.__db = __db
    // The upsert adapter tries the INSERT first. When that fails on the displayName key, Room runs
    // the UPDATE for that entry instead, so a new entry costs one statement and a stored one costs
    // two.
    this.__upsertAdapterOfRecordingLabelEntry = EntityUpsertAdapter<RecordingLabelEntry>(object :
        EntityInsertAdapter<RecordingLabelEntry>() {
      protected override fun createQuery(): String =
          "INSERT INTO `recording_labels` (`displayName`,`label`,`subtitle`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingLabelEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.label)
        // subtitle is the only nullable column, so it alone needs a NULL branch; displayName and
        // label are bound as text directly.
        val _tmpSubtitle: String? = entity.subtitle
        if (_tmpSubtitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSubtitle)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingLabelEntry>() {
      protected override fun createQuery(): String = "UPDATE `recording_labels` SET `displayName` = ?,`label` = ?,`subtitle` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingLabelEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.label)
        val _tmpSubtitle: String? = entity.subtitle
        if (_tmpSubtitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSubtitle)
        }
        // Parameter 4 fills the WHERE clause and matches the stored row by its key. The SET clause
        // writes the same displayName back, so the key never changes.
        statement.bindText(4, entity.displayName)
      }
    })
  }

  public override suspend fun all(): List<RecordingLabelEntry> {
    val _sql: String = "SELECT * FROM recording_labels"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because SELECT * returns the columns in table order; a
        // renamed or dropped column throws here instead of reading the wrong field.
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _result: MutableList<RecordingLabelEntry> = mutableListOf<RecordingLabelEntry>()
        while (_stmt.step()) {
          val _item: RecordingLabelEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          _item = RecordingLabelEntry(_tmpDisplayName,_tmpLabel,_tmpSubtitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All labels are written in one transaction.
   */
  public override suspend fun upsertAll(labels: List<RecordingLabelEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecordingLabelEntry.upsert(_connection, labels)
  }

  public override fun observeAll(): Flow<List<RecordingLabelEntry>> {
    val _sql: String = "SELECT * FROM recording_labels"
    // Runs outside a transaction, and runs again each time recording_labels is invalidated,
    // including by upsertAll.
    return createFlow(__db, false, arrayOf("recording_labels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _result: MutableList<RecordingLabelEntry> = mutableListOf<RecordingLabelEntry>()
        while (_stmt.step()) {
          val _item: RecordingLabelEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpSubtitle: String?
          if (_stmt.isNull(_columnIndexOfSubtitle)) {
            _tmpSubtitle = null
          } else {
            _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          }
          _item = RecordingLabelEntry(_tmpDisplayName,_tmpLabel,_tmpSubtitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to String, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
