/*
 * Keeps per-recording notes and drawn waveform peaks in two Room tables keyed by displayName. Each
 * table has its own upsert adapter that pairs an INSERT with an UPDATE, so a second save for the
 * same recording rewrites its row. note and deleteFor act on recording_notes only, while
 * observeWaveform watches recording_waveforms alone, so note writes never re-run it. Writes go
 * through performSuspending on a writable connection inside a transaction; note reads once without
 * a transaction.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecordingNoteDao_Impl(
  __db: RoomDatabase,
) : RecordingNoteDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfRecordingNoteEntry: EntityUpsertAdapter<RecordingNoteEntry>

  /**
   * Built with the same pairing as the note adapter, but over recording_waveforms: peaks is bound
   * as text and updatedAt as a Long.
   */
  private val __upsertAdapterOfRecordingWaveformEntry: EntityUpsertAdapter<RecordingWaveformEntry>

  init {
    this.__db = __db
    // A plain INSERT and an UPDATE keyed by displayName: a note that already exists is updated in
    // place, which fires the FTS update triggers, instead of being deleted and inserted again.
    this.__upsertAdapterOfRecordingNoteEntry = EntityUpsertAdapter<RecordingNoteEntry>(object :
        EntityInsertAdapter<RecordingNoteEntry>() {
      protected override fun createQuery(): String =
          "INSERT INTO `recording_notes` (`displayName`,`text`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingNoteEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.text)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingNoteEntry>() {
      protected override fun createQuery(): String = "UPDATE `recording_notes` SET `displayName` = ?,`text` = ?,`updatedAt` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingNoteEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.text)
        statement.bindLong(3, entity.updatedAt)
        // Parameter 4 is the WHERE key. The SET clause writes the same displayName back, so the
        // row keeps its key and only text and updatedAt change.
        statement.bindText(4, entity.displayName)
      }
    })
    this.__upsertAdapterOfRecordingWaveformEntry = EntityUpsertAdapter<RecordingWaveformEntry>(object :
        EntityInsertAdapter<RecordingWaveformEntry>() {
      protected override fun createQuery(): String =
          "INSERT INTO `recording_waveforms` (`displayName`,`peaks`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingWaveformEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.peaks)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordingWaveformEntry>() {
      protected override fun createQuery(): String = "UPDATE `recording_waveforms` SET `displayName` = ?,`peaks` = ?,`updatedAt` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingWaveformEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.peaks)
        statement.bindLong(3, entity.updatedAt)
        // As with notes, the key bound last picks the row to update, so the new string replaces
        // the stored peaks for that recording.
        statement.bindText(4, entity.displayName)
      }
    })
  }

  /**
   * Runs writable and inside a transaction, so the INSERT attempt and any follow-up UPDATE commit
   * together.
   */
  public override suspend fun upsert(entry: RecordingNoteEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecordingNoteEntry.upsert(_connection, entry)
  }

  /**
   * A second draw for the same recording replaces its peaks and updatedAt, and observers of
   * observeWaveform then receive the new string.
   */
  public override suspend fun upsertWaveform(entry: RecordingWaveformEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecordingWaveformEntry.upsert(_connection, entry)
  }

  /**
   * Returns null when the recording has no note.
   */
  public override suspend fun note(displayName: String): RecordingNoteEntry? {
    val _sql: String = "SELECT * FROM recording_notes WHERE displayName = ?"
    // Runs read-only and outside a transaction; the statement is stepped once, so only the first
    // matching row is read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: RecordingNoteEntry?
        if (_stmt.step()) {
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpUpdatedAt: Long
          // updatedAt is read as a Long, the same type the note adapter binds it as.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = RecordingNoteEntry(_tmpDisplayName,_tmpText,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWaveform(displayName: String): Flow<String?> {
    val _sql: String = "SELECT peaks FROM recording_waveforms WHERE displayName = ?"
    // Only writes to recording_waveforms re-run this query, so saving or deleting a note leaves
    // the waveform stream quiet.
    return createFlow(__db, false, arrayOf("recording_waveforms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _result: String?
        if (_stmt.step()) {
          // The isNull check turns a stored SQL NULL into null, which is the same result a missing
          // row gives.
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement names recording_notes only; deleting a note that does not exist matches no rows
   * and raises nothing.
   */
  public override suspend fun deleteFor(displayName: String) {
    val _sql: String = "DELETE FROM recording_notes WHERE displayName = ?"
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
     * Every column maps to String or Long, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
