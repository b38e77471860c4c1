/*
 * Maps transcript records and their timed text segments between Kotlin objects and two SQLite
 * tables, transcripts and transcript_segments, through Room's connection helpers. Writes go
 * through performSuspending with a transaction or through performInTransactionSuspending, reads
 * run read-only without one, and the observe-style methods return flows that createFlow re-runs
 * when the listed tables change. Every read that returns TranscriptEntry repeats the same
 * column-to-field mapping, turning the state column into a TranscriptState with the shared
 * TranscriptStateConverter via fromKey and back via toKey. observe loads a transcript with its
 * segments in two passes: it first collects the matching displayName keys, then fills their
 * segment lists with one IN query in the private relationship helper.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class TranscriptDao_Impl(
  __db: RoomDatabase,
) : TranscriptDao {
  /**
   * Database handed to every helper call below; assigned once in init and used for all connections
   * and transactions.
   */
  private val __db: RoomDatabase

  /**
   * The state converter is created here, which is why getRequiredConverters below is empty.
   */
  private val __transcriptStateConverter: TranscriptStateConverter = TranscriptStateConverter()

  /**
   * Writes segment rows; built once in init and shared by every insertSegments call.
   */
  private val __insertAdapterOfTranscriptSegmentEntry: EntityInsertAdapter<TranscriptSegmentEntry>

  /**
   * Writes transcript rows by insert-then-update; the two adapters it wraps are passed in init.
   */
  private val __upsertAdapterOfTranscriptEntry: EntityUpsertAdapter<TranscriptEntry>

  /**
   * The adapters built here call the converter, which works because property initializers run in
   * textual order and the converter is declared above this block.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a segment that clashes with an existing row on a unique key removes
    // the old row before inserting, instead of failing.
    this.__insertAdapterOfTranscriptSegmentEntry = object :
        EntityInsertAdapter<TranscriptSegmentEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a fresh rowid for that segment; a
      // nonzero id such as 42 is written as given.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `transcript_segments` (`id`,`displayName`,`startMs`,`endMs`,`text`,`speaker`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Binds parameters 1 to 6 in the same order as the column list; only speaker is nullable and
      // gets an explicit SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: TranscriptSegmentEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindLong(3, entity.startMs)
        statement.bindLong(4, entity.endMs)
        statement.bindText(5, entity.text)
        val _tmpSpeaker: String? = entity.speaker
        if (_tmpSpeaker == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSpeaker)
        }
      }
    }
    // The upsert adapter first tries the insert below and, when it fails on a uniqueness conflict,
    // runs the update statement with the same entity instead.
    this.__upsertAdapterOfTranscriptEntry = EntityUpsertAdapter<TranscriptEntry>(object :
        EntityInsertAdapter<TranscriptEntry>() {
      // No id column is written here; the update half of the upsert finds the existing row by
      // displayName alone.
      protected override fun createQuery(): String =
          "INSERT INTO `transcripts` (`displayName`,`state`,`modelId`,`language`,`updatedAt`,`errorMessage`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntry) {
        statement.bindText(1, entity.displayName)
        // State is stored as the converter's text key, the same form fromKey reads back in every
        // query below and that displayNamesWithState and countWithState bind in their WHERE
        // clauses.
        statement.bindText(2, __transcriptStateConverter.toKey(entity.state))
        val _tmpModelId: String? = entity.modelId
        // modelId, language and errorMessage are nullable and each gets an explicit NULL when
        // absent.
        if (_tmpModelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpModelId)
        }
        val _tmpLanguage: String? = entity.language
        if (_tmpLanguage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLanguage)
        }
        statement.bindLong(5, entity.updatedAt)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpErrorMessage)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TranscriptEntry>() {
      // The WHERE clause matches on displayName and parameter 7 re-binds that same value, so the
      // update rewrites the other fields of the row with that name but cannot rename it.
      protected override fun createQuery(): String = "UPDATE `transcripts` SET `displayName` = ?,`state` = ?,`modelId` = ?,`language` = ?,`updatedAt` = ?,`errorMessage` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, __transcriptStateConverter.toKey(entity.state))
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpModelId)
        }
        val _tmpLanguage: String? = entity.language
        if (_tmpLanguage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLanguage)
        }
        statement.bindLong(5, entity.updatedAt)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpErrorMessage)
        }
        statement.bindText(7, entity.displayName)
      }
    })
  }

  /**
   * Inserts the whole list inside one write transaction, so an exception part way rolls back the
   * entire batch; an empty list writes nothing.
   */
  public override suspend fun insertSegments(segments: List<TranscriptSegmentEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTranscriptSegmentEntry.insert(_connection, segments)
  }

  /**
   * Runs the interface's own replaceSegments body inside one transaction, so whatever DAO calls it
   * makes commit together or not at all.
   */
  public override suspend fun replaceSegments(displayName: String, segments: List<TranscriptSegmentEntry>): Unit = performInTransactionSuspending(__db) {
    super@TranscriptDao_Impl.replaceSegments(displayName, segments)
  }

  /**
   * Same pattern as replaceSegments: the interface's deleteFor body runs in a single transaction
   * so its steps cannot be half applied.
   */
  public override suspend fun deleteFor(displayName: String): Unit = performInTransactionSuspending(__db) {
    super@TranscriptDao_Impl.deleteFor(displayName)
  }

  /**
   * Single-entity upsert in a write transaction; the adapter built in init decides between insert
   * and update.
   */
  public override suspend fun upsertTranscript(entry: TranscriptEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTranscriptEntry.upsert(_connection, entry)
  }

  /**
   * Emits the transcript with this displayName plus its segments, or null when no such row exists,
   * and emits again whenever either table changes.
   */
  public override fun observe(displayName: String): Flow<TranscriptWithSegments?> {
    val _sql: String = "SELECT * FROM transcripts WHERE displayName = ?"
    // The true flag runs each evaluation in a transaction, so the transcript read and the
    // follow-up segment read see the same database state.
    return createFlow(__db, true, arrayOf("transcript_segments", "transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _collectionSegments: ArrayMap<String, MutableList<TranscriptSegmentEntry>> = ArrayMap<String, MutableList<TranscriptSegmentEntry>>()
        // First pass only collects the displayName keys of the result rows, so the segments for
        // all of them can be loaded with one query.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfDisplayName)
          if (!_collectionSegments.containsKey(_tmpKey)) {
            _collectionSegments.put(_tmpKey, mutableListOf<TranscriptSegmentEntry>())
          }
        }
        // reset rewinds the statement so the second pass below reads the same rows again from the
        // first one.
        _stmt.reset()
        // Fills each list in the map with the segment rows whose displayName matches its key.
        __fetchRelationshiptranscriptSegmentsAscomBabaCallvaultDataTranscriptsDbTranscriptSegmentEntry(_connection, _collectionSegments)
        val _result: TranscriptWithSegments?
        if (_stmt.step()) {
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: TranscriptState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          // fromKey turns the stored text back into a TranscriptState, the inverse of the toKey
          // binding in the adapters.
          _tmpState = __transcriptStateConverter.fromKey(_tmp)
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpRecord: TranscriptEntry = TranscriptEntry(_tmpDisplayName,_tmpState,_tmpModelId,_tmpLanguage,_tmpUpdatedAt,_tmpErrorMessage)
          val _tmpCollectionSegmentsKey: String
          _tmpCollectionSegmentsKey = _stmt.getText(_columnIndexOfDisplayName)
          // getValue cannot miss here because the first pass put an entry for every row's key,
          // this one included. The list keeps whatever order the relationship query returned,
          // since that query has no ORDER BY.
          val _tmpSegmentsCollection: MutableList<TranscriptSegmentEntry> = _collectionSegments.getValue(_tmpCollectionSegmentsKey)
          _result = TranscriptWithSegments(_tmpRecord,_tmpSegmentsCollection)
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
   * One-shot read of the same row that observe emits, without segments; null when nothing matches.
   */
  public override suspend fun findTranscript(displayName: String): TranscriptEntry? {
    val _sql: String = "SELECT * FROM transcripts WHERE displayName = ?"
    // Read-only connection and no transaction, since this is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: TranscriptEntry?
        if (_stmt.step()) {
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: TranscriptState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __transcriptStateConverter.fromKey(_tmp)
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _result = TranscriptEntry(_tmpDisplayName,_tmpState,_tmpModelId,_tmpLanguage,_tmpUpdatedAt,_tmpErrorMessage)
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
   * Returns the names of all transcripts whose stored state key equals the converted argument; an
   * empty list when none match.
   */
  public override suspend fun displayNamesWithState(state: TranscriptState): List<String> {
    val _sql: String = "SELECT displayName FROM transcripts WHERE state = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __transcriptStateConverter.toKey(state))
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          // Index 0 because the query selects only displayName.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of transcripts in one state, re-emitted whenever the transcripts table changes.
   */
  public override fun countWithState(state: TranscriptState): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM transcripts WHERE state = ?"
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __transcriptStateConverter.toKey(state))
        val _result: Int
        // COUNT(*) always yields one row; the 0 branch only covers a statement that returns none.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer; it is narrowed to Int for the flow.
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
   * Live list of every transcript, newest first: a row with updatedAt 2000 is emitted before one
   * with 1500.
   */
  public override fun observeAllOrdered(): Flow<List<TranscriptEntry>> {
    val _sql: String = "SELECT * FROM transcripts ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<TranscriptEntry> = mutableListOf<TranscriptEntry>()
        while (_stmt.step()) {
          val _item: TranscriptEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: TranscriptState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __transcriptStateConverter.fromKey(_tmp)
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item = TranscriptEntry(_tmpDisplayName,_tmpState,_tmpModelId,_tmpLanguage,_tmpUpdatedAt,_tmpErrorMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot of every transcript row, read once without a flow; the SQL sets no order.
   */
  public override suspend fun allTranscripts(): List<TranscriptEntry> {
    val _sql: String = "SELECT * FROM transcripts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<TranscriptEntry> = mutableListOf<TranscriptEntry>()
        while (_stmt.step()) {
          val _item: TranscriptEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: TranscriptState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __transcriptStateConverter.fromKey(_tmp)
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item = TranscriptEntry(_tmpDisplayName,_tmpState,_tmpModelId,_tmpLanguage,_tmpUpdatedAt,_tmpErrorMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of the transcripts whose names appear in displayNames; names with no row are simply
   * absent, and the result has no set order.
   */
  public override fun observeAll(displayNames: List<String>): Flow<List<TranscriptEntry>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM transcripts WHERE displayName IN (")
    val _inputSize: Int = displayNames.size
    // One placeholder per name, so three names give IN (?,?,?). The SQL is built once per call,
    // and every re-run of the flow binds the same captured list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds names to parameters 1 through n in list order, matching the placeholders built
        // above.
        for (_item: String in displayNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<TranscriptEntry> = mutableListOf<TranscriptEntry>()
        while (_stmt.step()) {
          val _item_1: TranscriptEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpState: TranscriptState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __transcriptStateConverter.fromKey(_tmp)
          val _tmpModelId: String?
          if (_stmt.isNull(_columnIndexOfModelId)) {
            _tmpModelId = null
          } else {
            _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item_1 = TranscriptEntry(_tmpDisplayName,_tmpState,_tmpModelId,_tmpLanguage,_tmpUpdatedAt,_tmpErrorMessage)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Segments of one transcript sorted by ascending startMs, so the text reads in time order.
   */
  public override suspend fun segmentsFor(displayName: String): List<TranscriptSegmentEntry> {
    val _sql: String = "SELECT * FROM transcript_segments WHERE displayName = ? ORDER BY startMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSpeaker: Int = getColumnIndexOrThrow(_stmt, "speaker")
        val _result: MutableList<TranscriptSegmentEntry> = mutableListOf<TranscriptSegmentEntry>()
        while (_stmt.step()) {
          val _item: TranscriptSegmentEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSpeaker: String?
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker)
          }
          // The stored id is kept on the object, so passing it back to insertSegments keeps that
          // nonzero id instead of having nullif assign a new one.
          _item = TranscriptSegmentEntry(_tmpId,_tmpDisplayName,_tmpStartMs,_tmpEndMs,_tmpText,_tmpSpeaker)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Full-text search over segment text: each FTS row is joined to its segment by matching rowid to
   * id, and grouping by displayName yields at most one hit per transcript.
   */
  public override suspend fun search(query: String): List<TranscriptSearchHit> {
    // With MIN as the only aggregate, SQLite takes the bare column s.text from the row holding the
    // minimum, so snippet is the earliest matching segment's text: matches at 5000 and 1200 ms
    // give startMs 1200 and that segment's text.
    val _sql: String = "\n        SELECT s.displayName AS displayName, MIN(s.startMs) AS startMs, s.text AS snippet\n        FROM transcript_segments AS s\n        JOIN transcript_segments_fts AS f ON f.rowid = s.id\n        WHERE transcript_segments_fts MATCH ?\n        GROUP BY s.displayName\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query string goes straight to MATCH, so it is read with FTS query syntax rather than
        // as a plain substring; text that is not valid FTS syntax makes the statement fail.
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<TranscriptSearchHit> = mutableListOf<TranscriptSearchHit>()
        while (_stmt.step()) {
          val _item: TranscriptSearchHit
          val _tmpDisplayName: String
          // Columns are read by position in SELECT order: 0 is displayName, 1 is startMs, 2 is
          // snippet.
          _tmpDisplayName = _stmt.getText(0)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(1)
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(2)
          _item = TranscriptSearchHit(_tmpDisplayName,_tmpStartMs,_tmpSnippet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every segment with this displayName in a write transaction; no matching rows is not an
   * error.
   */
  public override suspend fun deleteSegments(displayName: String) {
    val _sql: String = "DELETE FROM transcript_segments WHERE displayName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        // A single step executes the DELETE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the transcript row only; segments with the same name stay until deleteSegments removes
   * them.
   */
  public override suspend fun deleteTranscript(displayName: String) {
    val _sql: String = "DELETE FROM transcripts WHERE displayName = ?"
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
   * Appends segments to the list already stored under their displayName key, so the caller must
   * first put an empty list in _map for each key it wants filled.
   */
  private fun __fetchRelationshiptranscriptSegmentsAscomBabaCallvaultDataTranscriptsDbTranscriptSegmentEntry(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<TranscriptSegmentEntry>>) {
    val _mapKeySet: Set<String> = _map.keys
    // No keys means nothing to load, so no statement is prepared.
    if (_mapKeySet.isEmpty()) {
      return
    }
    // More than 999 keys would need more than 999 bound parameters, the default limit in older
    // SQLite builds, so recursiveFetchArrayMap splits the map into smaller chunks and calls this
    // helper again for each one.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshiptranscriptSegmentsAscomBabaCallvaultDataTranscriptsDbTranscriptSegmentEntry(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`displayName`,`startMs`,`endMs`,`text`,`speaker` FROM `transcript_segments` WHERE `displayName` IN (")
    val _inputSize: Int = _mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Keys are bound in the key-set's iteration order, one per placeholder; two keys bind
    // parameters 1 and 2.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "displayName")
      // Without a displayName column no row could be matched to a key, so the lists are left
      // unchanged.
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indices hold because the SELECT above lists these six columns explicitly in this
      // order.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfDisplayName: Int = 1
      val _columnIndexOfStartMs: Int = 2
      val _columnIndexOfEndMs: Int = 3
      val _columnIndexOfText: Int = 4
      val _columnIndexOfSpeaker: Int = 5
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<TranscriptSegmentEntry>? = _map[_tmpKey]
        // A row whose key has no list in the map is skipped rather than added.
        if (_tmpRelation != null) {
          val _item_1: TranscriptSegmentEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSpeaker: String?
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker)
          }
          _item_1 = TranscriptSegmentEntry(_tmpId,_tmpDisplayName,_tmpStartMs,_tmpEndMs,_tmpText,_tmpSpeaker)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
