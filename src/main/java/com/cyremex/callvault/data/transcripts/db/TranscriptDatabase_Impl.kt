/*
 * Declares the SQLite schema for transcripts and recording metadata and connects it to Room:
 * thirteen tables, three of which are FTS4 indexes over content tables, plus the checks Room runs
 * when it opens the file. On a fresh file Room calls createAllTables. On a later open it runs
 * onValidateSchema against the live schema and rejects the file at the first table that differs.
 * Around migrations, onPreMigrate drops the FTS sync triggers and onPostMigrate recreates them.
 * The invalidation tracker lets observers of an FTS table rerun when its content table changes,
 * and each DAO accessor hands out one lazily built instance that shares this database.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database that Room instantiates: it supplies the open delegate, the invalidation
 * tracker, the clear operation and the DAO instances whose accessors are declared in
 * TranscriptDatabase.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class TranscriptDatabase_Impl : TranscriptDatabase() {
  /**
   * Kotlin's lazy synchronizes by default, so concurrent first calls to an accessor still end up
   * with one shared instance. Every DAO receives this database object, so all their queries and
   * change notifications go through it.
   */
  private val _transcriptDao: Lazy<TranscriptDao> = lazy {
    TranscriptDao_Impl(this)
  }

  private val _recordingNoteDao: Lazy<RecordingNoteDao> = lazy {
    RecordingNoteDao_Impl(this)
  }

  private val _callSummaryDao: Lazy<CallSummaryDao> = lazy {
    CallSummaryDao_Impl(this)
  }

  private val _speakerTurnsDao: Lazy<SpeakerTurnsDao> = lazy {
    SpeakerTurnsDao_Impl(this)
  }

  private val _recordingTagDao: Lazy<RecordingTagDao> = lazy {
    RecordingTagDao_Impl(this)
  }

  private val _recordingFavouriteDao: Lazy<RecordingFavouriteDao> = lazy {
    RecordingFavouriteDao_Impl(this)
  }

  private val _recordingFlagDao: Lazy<RecordingFlagDao> = lazy {
    RecordingFlagDao_Impl(this)
  }

  private val _recordingLabelDao: Lazy<RecordingLabelDao> = lazy {
    RecordingLabelDao_Impl(this)
  }

  /**
   * Room drives the returned delegate when opening: createAllTables for a new file, the migrate
   * hooks around migrations, then onValidateSchema and onOpen.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 10. The first hash is the same string written into room_master_table at the
    // end of createAllTables. Room compares the stored value on open, so any change to these table
    // definitions needs a new hash and version, or opening fails.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10,
        "a3c1f0e6b2d94f7e8c5a61d07b9e2f41", "7d7ea6f0c4ee7722a0b04fff4f85df04") {
      // Every statement uses IF NOT EXISTS, so running this over a partly built schema skips
      // objects that already exist instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per displayName: the TEXT primary key makes a second row with the same name
        // conflict, and how that conflict resolves is set by the writing statement, not by this
        // schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (`displayName` TEXT NOT NULL, `state` TEXT NOT NULL, `modelId` TEXT, `language` TEXT, `updatedAt` INTEGER NOT NULL, `errorMessage` TEXT, PRIMARY KEY(`displayName`))")
        // id is INTEGER PRIMARY KEY, so it aliases rowid. The FTS triggers use rowid as docid, so
        // a match in transcript_segments_fts carries the same number as the segment's id.
        // AUTOINCREMENT stops ids of deleted rows from being reused, so an old docid never points
        // at a newer segment.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `text` TEXT NOT NULL, `speaker` TEXT)")
        // A recording may have any number of segments, all sharing its displayName; this
        // non-unique index serves lookups by that name.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_displayName` ON `transcript_segments` (`displayName`)")
        // External-content FTS4: the index stores only tokens and reads text back from
        // transcript_segments by rowid, so the two stay consistent only through the four triggers
        // that follow. unicode61 folds case and by default strips diacritics, so a search for
        // resume also matches Résumé.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`transcript_segments`)")
        // Removal from the index has to run BEFORE the row changes: FTS4 deletes an
        // external-content entry by reading the old text from the content table, and after the
        // update that table already holds the new text, which would leave stale tokens behind.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        // The same rule applies to deletes: once the row is gone its old tokens can no longer be
        // looked up, so the index entry is removed first.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        // An update is reindexed as delete-then-insert: the BEFORE trigger cleared the old tokens,
        // and this one adds the new text under NEW.rowid.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // New segments are indexed only after the insert, once NEW.rowid is known; with
        // AUTOINCREMENT that is the id just assigned.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // Here the key is TEXT, so rowid is a hidden column separate from displayName, and the
        // notes FTS docid is that hidden rowid, not the name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_notes` (`displayName` TEXT NOT NULL, `text` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // Same external-content layout, tokenizer and four-trigger set as transcript_segments_fts,
        // indexing the text column of recording_notes.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `recording_notes_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`recording_notes`)")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_UPDATE BEFORE UPDATE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_DELETE BEFORE DELETE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_UPDATE AFTER UPDATE ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_INSERT AFTER INSERT ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // No FTS table and no index beyond the primary key. peaks is one TEXT value per
        // displayName, and the schema puts no rule on what it contains.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_waveforms` (`displayName` TEXT NOT NULL, `peaks` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // Only searchText feeds call_summaries_fts; document and model are stored but never
        // indexed, so a search matches on searchText even when document holds other words.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_summaries` (`displayName` TEXT NOT NULL, `document` TEXT NOT NULL, `model` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `searchText` TEXT NOT NULL, PRIMARY KEY(`displayName`))")
        // Indexes searchText instead of a text column, which is why this table's sync triggers
        // insert NEW.searchText.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `call_summaries_fts` USING FTS4(`searchText` TEXT NOT NULL, tokenize=unicode61, content=`call_summaries`)")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_UPDATE BEFORE UPDATE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_DELETE BEFORE DELETE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_UPDATE AFTER UPDATE ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_INSERT AFTER INSERT ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        // SQLite has no boolean type, so outgoing and confirmed hold numbers. turns and
        // observedMap are free TEXT with no structure enforced here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `speaker_turns` (`displayName` TEXT NOT NULL, `turns` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, `observedMap` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // The composite key (displayName, tag) lets one recording carry many tags but each tag
        // only once; inserting the same pair twice conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_tags` (`displayName` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`displayName`, `tag`))")
        // The primary key is ordered by displayName first, so it cannot serve a lookup by tag
        // alone; this index covers that case.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_tags_tag` ON `recording_tags` (`tag`)")
        // The table has only its key column, so a recording's favourite state is simply whether
        // its row exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_favourites` (`displayName` TEXT NOT NULL, PRIMARY KEY(`displayName`))")
        // The key (displayName, atMs) allows several flags per recording at different times but
        // one per millisecond: (a, 1500) and (a, 2000) can coexist, while a second (a, 1500)
        // conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_flags` (`displayName` TEXT NOT NULL, `atMs` INTEGER NOT NULL, PRIMARY KEY(`displayName`, `atMs`))")
        // Validation expects this index, so removing it from this statement alone makes every
        // later open fail the recording_flags check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_flags_displayName` ON `recording_flags` (`displayName`)")
        // subtitle is the only nullable column in this table; label is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_labels` (`displayName` TEXT NOT NULL, `label` TEXT NOT NULL, `subtitle` TEXT, PRIMARY KEY(`displayName`))")
        // Room's bookkeeping table, not an entity: dropAllTables leaves it in place and
        // clearAllTables does not list it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, so running creation again
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3c1f0e6b2d94f7e8c5a61d07b9e2f41')")
      }

      // Room calls this when it discards the schema and then rebuilds through createAllTables. In
      // SQLite, dropping a table also drops its triggers and indexes, so none of those are dropped
      // by name.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments`")
        // FTS tables are dropped like ordinary tables; dropping a virtual table also removes the
        // FTS4 shadow tables behind it.
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_notes_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_waveforms`")
        connection.execSQL("DROP TABLE IF EXISTS `call_summaries`")
        connection.execSQL("DROP TABLE IF EXISTS `call_summaries_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `speaker_turns`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_favourites`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_flags`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_labels`")
      }

      // Runs on every open to set up change tracking for this connection. Without it, writes would
      // never reach observers of these tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS sync triggers before any migration step runs, so migration statements
      // on content tables do not write into the FTS indexes; onPostMigrate puts them back.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Recreates the same twelve sync triggers as createAllTables, word for word. If a trigger
      // changes in one place it must change in the other, or migrated and freshly created
      // databases would index differently.
      public override fun onPostMigrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_UPDATE BEFORE UPDATE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_DELETE BEFORE DELETE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_UPDATE AFTER UPDATE ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_INSERT AFTER INSERT ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_UPDATE BEFORE UPDATE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_DELETE BEFORE DELETE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_UPDATE AFTER UPDATE ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_INSERT AFTER INSERT ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
      }

      // Checks thirteen expected definitions against the live schema in a fixed order and returns
      // at the first mismatch, so the message names only that table even if later ones also
      // differ. The message gives the table, its entity class, then the Expected and Found
      // descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTranscripts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, type affinity, not-null, position in the primary key (0 for
        // none, 1 for first), default value and origin. Here displayName is key position 1, and no
        // column in this schema declares a default.
        _columnsTranscripts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("modelId", TableInfo.Column("modelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("language", TableInfo.Column("language", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // No table here declares a foreign key, so every such set is empty. Tables are linked only
        // by equal displayName values, and deleting a transcripts row leaves same-named rows in
        // the other tables untouched.
        val _foreignKeysTranscripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranscripts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTranscripts: TableInfo = TableInfo("transcripts", _columnsTranscripts,
            _foreignKeysTranscripts, _indicesTranscripts)
        val _existingTranscripts: TableInfo = read(connection, "transcripts")
        if (!_infoTranscripts.equals(_existingTranscripts)) {
          return ValidationResult(false,
              "transcripts(com.cyremex.callvault.data.transcripts.db.TranscriptEntry).\n"
                  + " Expected:\n" + _infoTranscripts + "\n" + " Found:\n" + _existingTranscripts)
        }
        val _columnsTranscriptSegments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTranscriptSegments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("speaker", TableInfo.Column("speaker", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscriptSegments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranscriptSegments: MutableSet<TableInfo.Index> = mutableSetOf()
        // An Index is its name, unique flag, columns and sort orders, and it must match the CREATE
        // INDEX in createAllTables: here non-unique on displayName, ascending.
        _indicesTranscriptSegments.add(TableInfo.Index("index_transcript_segments_displayName",
            false, listOf("displayName"), listOf("ASC")))
        val _infoTranscriptSegments: TableInfo = TableInfo("transcript_segments",
            _columnsTranscriptSegments, _foreignKeysTranscriptSegments,
            _indicesTranscriptSegments)
        val _existingTranscriptSegments: TableInfo = read(connection, "transcript_segments")
        if (!_infoTranscriptSegments.equals(_existingTranscriptSegments)) {
          return ValidationResult(false,
              "transcript_segments(com.cyremex.callvault.data.transcripts.db.TranscriptSegmentEntry).\n"
                  + " Expected:\n" + _infoTranscriptSegments + "\n" + " Found:\n" +
                  _existingTranscriptSegments)
        }
        // FTS tables are checked by their column set and by options parsed from the create SQL,
        // such as tokenize and content, not by column types.
        val _columnsTranscriptSegmentsFts: MutableSet<String> = mutableSetOf()
        _columnsTranscriptSegmentsFts.add("text")
        val _infoTranscriptSegmentsFts: FtsTableInfo = FtsTableInfo("transcript_segments_fts",
            _columnsTranscriptSegmentsFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`transcript_segments`)")
        val _existingTranscriptSegmentsFts: FtsTableInfo = FtsTableInfo.read(connection,
            "transcript_segments_fts")
        if (!_infoTranscriptSegmentsFts.equals(_existingTranscriptSegmentsFts)) {
          return ValidationResult(false,
              "transcript_segments_fts(com.cyremex.callvault.data.transcripts.db.TranscriptSegmentFts).\n"
                  + " Expected:\n" + _infoTranscriptSegmentsFts + "\n" + " Found:\n" +
                  _existingTranscriptSegmentsFts)
        }
        val _columnsRecordingNotes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingNotes.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingNotes.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingNotes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingNotes: TableInfo = TableInfo("recording_notes", _columnsRecordingNotes,
            _foreignKeysRecordingNotes, _indicesRecordingNotes)
        val _existingRecordingNotes: TableInfo = read(connection, "recording_notes")
        if (!_infoRecordingNotes.equals(_existingRecordingNotes)) {
          return ValidationResult(false,
              "recording_notes(com.cyremex.callvault.data.transcripts.db.RecordingNoteEntry).\n"
                  + " Expected:\n" + _infoRecordingNotes + "\n" + " Found:\n" +
                  _existingRecordingNotes)
        }
        val _columnsRecordingNotesFts: MutableSet<String> = mutableSetOf()
        _columnsRecordingNotesFts.add("text")
        val _infoRecordingNotesFts: FtsTableInfo = FtsTableInfo("recording_notes_fts",
            _columnsRecordingNotesFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `recording_notes_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`recording_notes`)")
        val _existingRecordingNotesFts: FtsTableInfo = FtsTableInfo.read(connection,
            "recording_notes_fts")
        if (!_infoRecordingNotesFts.equals(_existingRecordingNotesFts)) {
          return ValidationResult(false,
              "recording_notes_fts(com.cyremex.callvault.data.transcripts.db.RecordingNoteFts).\n"
                  + " Expected:\n" + _infoRecordingNotesFts + "\n" + " Found:\n" +
                  _existingRecordingNotesFts)
        }
        val _columnsRecordingWaveforms: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingWaveforms.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingWaveforms.put("peaks", TableInfo.Column("peaks", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingWaveforms.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingWaveforms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingWaveforms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingWaveforms: TableInfo = TableInfo("recording_waveforms",
            _columnsRecordingWaveforms, _foreignKeysRecordingWaveforms,
            _indicesRecordingWaveforms)
        val _existingRecordingWaveforms: TableInfo = read(connection, "recording_waveforms")
        if (!_infoRecordingWaveforms.equals(_existingRecordingWaveforms)) {
          return ValidationResult(false,
              "recording_waveforms(com.cyremex.callvault.data.transcripts.db.RecordingWaveformEntry).\n"
                  + " Expected:\n" + _infoRecordingWaveforms + "\n" + " Found:\n" +
                  _existingRecordingWaveforms)
        }
        val _columnsCallSummaries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCallSummaries.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("document", TableInfo.Column("document", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("model", TableInfo.Column("model", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallSummaries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallSummaries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallSummaries: TableInfo = TableInfo("call_summaries", _columnsCallSummaries,
            _foreignKeysCallSummaries, _indicesCallSummaries)
        val _existingCallSummaries: TableInfo = read(connection, "call_summaries")
        if (!_infoCallSummaries.equals(_existingCallSummaries)) {
          return ValidationResult(false,
              "call_summaries(com.cyremex.callvault.data.transcripts.db.CallSummaryEntry).\n"
                  + " Expected:\n" + _infoCallSummaries + "\n" + " Found:\n" +
                  _existingCallSummaries)
        }
        // The expected column set holds only searchText, the single column that the
        // call_summaries_fts statement declares.
        val _columnsCallSummariesFts: MutableSet<String> = mutableSetOf()
        _columnsCallSummariesFts.add("searchText")
        val _infoCallSummariesFts: FtsTableInfo = FtsTableInfo("call_summaries_fts",
            _columnsCallSummariesFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `call_summaries_fts` USING FTS4(`searchText` TEXT NOT NULL, tokenize=unicode61, content=`call_summaries`)")
        val _existingCallSummariesFts: FtsTableInfo = FtsTableInfo.read(connection,
            "call_summaries_fts")
        if (!_infoCallSummariesFts.equals(_existingCallSummariesFts)) {
          return ValidationResult(false,
              "call_summaries_fts(com.cyremex.callvault.data.transcripts.db.CallSummaryFts).\n"
                  + " Expected:\n" + _infoCallSummariesFts + "\n" + " Found:\n" +
                  _existingCallSummariesFts)
        }
        val _columnsSpeakerTurns: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSpeakerTurns.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("turns", TableInfo.Column("turns", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("observedMap", TableInfo.Column("observedMap", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("confirmed", TableInfo.Column("confirmed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeakerTurns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpeakerTurns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSpeakerTurns: TableInfo = TableInfo("speaker_turns", _columnsSpeakerTurns,
            _foreignKeysSpeakerTurns, _indicesSpeakerTurns)
        val _existingSpeakerTurns: TableInfo = read(connection, "speaker_turns")
        if (!_infoSpeakerTurns.equals(_existingSpeakerTurns)) {
          return ValidationResult(false,
              "speaker_turns(com.cyremex.callvault.data.transcripts.db.SpeakerTurnsEntry).\n"
                  + " Expected:\n" + _infoSpeakerTurns + "\n" + " Found:\n" +
                  _existingSpeakerTurns)
        }
        val _columnsRecordingTags: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingTags.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // tag has key position 2, matching PRIMARY KEY(`displayName`, `tag`). Swapping the order
        // in the CREATE statement would give positions 2 and 1 and fail this check.
        _columnsRecordingTags.put("tag", TableInfo.Column("tag", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingTags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecordingTags.add(TableInfo.Index("index_recording_tags_tag", false, listOf("tag"),
            listOf("ASC")))
        val _infoRecordingTags: TableInfo = TableInfo("recording_tags", _columnsRecordingTags,
            _foreignKeysRecordingTags, _indicesRecordingTags)
        val _existingRecordingTags: TableInfo = read(connection, "recording_tags")
        if (!_infoRecordingTags.equals(_existingRecordingTags)) {
          return ValidationResult(false,
              "recording_tags(com.cyremex.callvault.data.transcripts.db.RecordingTagEntry).\n"
                  + " Expected:\n" + _infoRecordingTags + "\n" + " Found:\n" +
                  _existingRecordingTags)
        }
        // A table with a single key column still gets the full comparison, so adding a column to
        // recording_favourites needs a new schema version like any other change.
        val _columnsRecordingFavourites: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingFavourites.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingFavourites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingFavourites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingFavourites: TableInfo = TableInfo("recording_favourites",
            _columnsRecordingFavourites, _foreignKeysRecordingFavourites,
            _indicesRecordingFavourites)
        val _existingRecordingFavourites: TableInfo = read(connection, "recording_favourites")
        if (!_infoRecordingFavourites.equals(_existingRecordingFavourites)) {
          return ValidationResult(false,
              "recording_favourites(com.cyremex.callvault.data.transcripts.db.RecordingFavouriteEntry).\n"
                  + " Expected:\n" + _infoRecordingFavourites + "\n" + " Found:\n" +
                  _existingRecordingFavourites)
        }
        val _columnsRecordingFlags: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingFlags.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // atMs is the second key column, so the expected key is (displayName, atMs) in that order.
        _columnsRecordingFlags.put("atMs", TableInfo.Column("atMs", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingFlags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingFlags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecordingFlags.add(TableInfo.Index("index_recording_flags_displayName", false,
            listOf("displayName"), listOf("ASC")))
        val _infoRecordingFlags: TableInfo = TableInfo("recording_flags", _columnsRecordingFlags,
            _foreignKeysRecordingFlags, _indicesRecordingFlags)
        val _existingRecordingFlags: TableInfo = read(connection, "recording_flags")
        if (!_infoRecordingFlags.equals(_existingRecordingFlags)) {
          return ValidationResult(false,
              "recording_flags(com.cyremex.callvault.data.transcripts.db.RecordingFlagEntry).\n"
                  + " Expected:\n" + _infoRecordingFlags + "\n" + " Found:\n" +
                  _existingRecordingFlags)
        }
        val _columnsRecordingLabels: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingLabels.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingLabels.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingLabels.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingLabels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingLabels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingLabels: TableInfo = TableInfo("recording_labels", _columnsRecordingLabels,
            _foreignKeysRecordingLabels, _indicesRecordingLabels)
        val _existingRecordingLabels: TableInfo = read(connection, "recording_labels")
        if (!_infoRecordingLabels.equals(_existingRecordingLabels)) {
          return ValidationResult(false,
              "recording_labels(com.cyremex.callvault.data.transcripts.db.RecordingLabelEntry).\n"
                  + " Expected:\n" + _infoRecordingLabels + "\n" + " Found:\n" +
                  _existingRecordingLabels)
        }
        // Reached only when all thirteen checks pass.
        return ValidationResult(true, null)
      }

      // Nothing runs after creation; all table setup lives in createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Room uses this tracker to learn which tables a write touched and to rerun the queries
   * observing them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // The schema defines no views, so the view map stays empty.
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    // Each FTS table maps to its content table. An observer of transcript_segments_fts is
    // therefore also notified by writes to transcript_segments, which the sync triggers turn into
    // index changes.
    _shadowTablesMap.put("transcript_segments_fts", "transcript_segments")
    _shadowTablesMap.put("recording_notes_fts", "recording_notes")
    _shadowTablesMap.put("call_summaries_fts", "call_summaries")
    // Lists all thirteen tables; a table left out here would never notify observers of its writes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transcripts",
        "transcript_segments", "transcript_segments_fts", "recording_notes",
        "recording_notes_fts", "recording_waveforms", "call_summaries", "call_summaries_fts",
        "speaker_turns", "recording_tags", "recording_favourites", "recording_flags",
        "recording_labels")
  }

  /**
   * Deletes every row from the listed tables but keeps the schema and room_master_table. The false
   * argument says there are no foreign keys, which matches the empty foreign-key sets checked in
   * onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "transcripts", "transcript_segments", "transcript_segments_fts",
        "recording_notes", "recording_notes_fts", "recording_waveforms", "call_summaries",
        "call_summaries_fts", "speaker_turns", "recording_tags", "recording_favourites",
        "recording_flags", "recording_labels")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs; Room checks these
   * against the converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(TranscriptDao::class, TranscriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingNoteDao::class, RecordingNoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallSummaryDao::class, CallSummaryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SpeakerTurnsDao::class, SpeakerTurnsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingTagDao::class, RecordingTagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingFavouriteDao::class,
        RecordingFavouriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingFlagDao::class, RecordingFlagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingLabelDao::class, RecordingLabelDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because there are no auto-migrations and so no specs for Room to require.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * There are no auto-migrations. Reaching version 10 from an older schema relies on migrations or
   * a fallback set when the database is built. Without either, Room refuses to open.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily built DAO: the first call constructs it and later calls reuse
   * the same instance.
   */
  public override fun transcriptDao(): TranscriptDao = _transcriptDao.value

  public override fun noteDao(): RecordingNoteDao = _recordingNoteDao.value

  public override fun summaryDao(): CallSummaryDao = _callSummaryDao.value

  public override fun speakerTurnsDao(): SpeakerTurnsDao = _speakerTurnsDao.value

  public override fun tagDao(): RecordingTagDao = _recordingTagDao.value

  public override fun favouriteDao(): RecordingFavouriteDao = _recordingFavouriteDao.value

  public override fun flagDao(): RecordingFlagDao = _recordingFlagDao.value

  public override fun labelDao(): RecordingLabelDao = _recordingLabelDao.value
}
