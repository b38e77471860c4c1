/*
 * Stores tags on recordings as displayName and tag pairs and serves them through Room. add writes
 * one pair with INSERT OR REPLACE, remove and deleteFor drop pairs for one recording, and
 * renameEverywhere and deleteEverywhere act on one tag across all recordings. Reads come in two
 * kinds: Flows that Room re-runs whenever recording_tags changes, and one-shot suspend reads.
 * Every list except observeTagged sorts tags with COLLATE NOCASE. Writes run in a transaction on a
 * writable connection; one-shot reads run read-only without one.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecordingTagDao_Impl(
  __db: RoomDatabase,
) : RecordingTagDao {
  private val __db: RoomDatabase

  /**
   * Built once in init; its bind order, displayName and then tag, follows the column list in the
   * INSERT.
   */
  private val __insertAdapterOfRecordingTagEntry: EntityInsertAdapter<RecordingTagEntry>

  init {
    this.__db = __db
    // The key is the (displayName, tag) pair, so REPLACE only ever meets the same tag on the same
    // recording; adding it again leaves one row.
    this.__insertAdapterOfRecordingTagEntry = object : EntityInsertAdapter<RecordingTagEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recording_tags` (`displayName`,`tag`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingTagEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.tag)
      }
    }
  }

  /**
   * Writes one pair per call, in its own transaction on a writable connection.
   */
  public override suspend fun add(entry: RecordingTagEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingTagEntry.insert(_connection, entry)
  }

  /**
   * Removing a pair that is not stored matches no rows and raises nothing.
   */
  public override suspend fun remove(displayName: String, tag: String) {
    val _sql: String = "DELETE FROM recording_tags WHERE displayName = ? AND tag = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        _argIndex = 2
        _stmt.bindText(_argIndex, tag)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFor(displayName: String): Flow<List<String>> {
    // Sorted without regard to case: with "beta", "Alpha" and "Gamma" stored, NOCASE gives Alpha,
    // beta, Gamma, while binary order would give Alpha, Gamma, beta.
    val _sql: String = "SELECT tag FROM recording_tags WHERE displayName = ? ORDER BY tag COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("recording_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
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

  public override suspend fun tagsFor(displayName: String): List<String> {
    val _sql: String = "SELECT tag FROM recording_tags WHERE displayName = ? ORDER BY tag COLLATE NOCASE"
    // Returns the same sorted list as observeFor, read once on a read-only connection; a recording
    // with no tags gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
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

  public override suspend fun allTags(): List<String> {
    // DISTINCT collapses a tag carried by several recordings into one entry, so three recordings
    // tagged "work" yield "work" once.
    val _sql: String = "SELECT DISTINCT tag FROM recording_tags ORDER BY tag COLLATE NOCASE"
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

  public override fun observeAll(): Flow<List<TagCount>> {
    val _sql: String = "SELECT tag, COUNT(*) AS count FROM recording_tags GROUP BY tag ORDER BY tag COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("recording_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column positions 0 and 1 follow the SELECT list.
        val _result: MutableList<TagCount> = mutableListOf<TagCount>()
        while (_stmt.step()) {
          val _item: TagCount
          val _tmpTag: String
          _tmpTag = _stmt.getText(0)
          val _tmpCount: Int
          // Each pair is stored once, so the count is the number of recordings carrying the tag: a
          // tag on 3 recordings gives TagCount(tag, 3). COUNT(*) arrives as a Long and is narrowed
          // to Int here.
          _tmpCount = _stmt.getLong(1).toInt()
          _item = TagCount(_tmpTag,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllAssignments(): Flow<List<RecordingTagEntry>> {
    // Returns every stored pair as one RecordingTagEntry per row, so a recording with two tags
    // appears twice. Rows are ordered by tag only, so pairs that share a tag come in no set order
    // of displayName.
    val _sql: String = "SELECT * FROM recording_tags ORDER BY tag COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("recording_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _result: MutableList<RecordingTagEntry> = mutableListOf<RecordingTagEntry>()
        while (_stmt.step()) {
          val _item: RecordingTagEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          _item = RecordingTagEntry(_tmpDisplayName,_tmpTag)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTagged(tag: String): Flow<List<String>> {
    // The query has no ORDER BY, so callers must not rely on the order of the names; a tag that no
    // recording carries gives an empty list.
    val _sql: String = "SELECT DISTINCT displayName FROM recording_tags WHERE tag = ?"
    return createFlow(__db, false, arrayOf("recording_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tag)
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

  public override suspend fun deleteFor(displayName: String) {
    // Clears every tag of one recording in a single statement; other recordings keep their tags,
    // even ones with the same names.
    val _sql: String = "DELETE FROM recording_tags WHERE displayName = ?"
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

  /**
   * The new name is bound first because it fills SET, and the old name second for WHERE. With two
   * recordings tagged "job" and neither tagged "work", both rows become "work".
   */
  public override suspend fun renameEverywhere(from: String, to: String) {
    val _sql: String = "UPDATE OR IGNORE recording_tags SET tag = ? WHERE tag = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, to)
        _argIndex = 2
        _stmt.bindText(_argIndex, from)
        // A recording that already carries the new name keeps its row under the old one, since
        // OR IGNORE skips the rows whose update would break the key.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the tag from every recording at once; observeAll then drops its TagCount entry
   * entirely rather than showing a count of 0.
   */
  public override suspend fun deleteEverywhere(tag: String) {
    val _sql: String = "DELETE FROM recording_tags WHERE tag = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tag)
        _stmt.step()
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
