/*
 * Connects a Room database of two tables to its two DAOs: recordings, keyed by displayName, and
 * merge_parts, keyed by mergedName plus position. When Room opens the database it uses the
 * delegate from createOpenDelegate. createAllTables builds a fresh schema, onPreMigrate runs
 * before any migration, onValidateSchema compares the live tables with the expected layout, and
 * onOpen starts change tracking. The invalidation tracker, clearAllTables and the schema code each
 * name the same two tables, so a new table has to be added in all of them.
 */
package com.cyremex.callvault.data.recordings.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ABSTRACT_PROPERTY_WITH_SETTER", "ABSTRACT_PROPERTY_WITHOUT_ACCESSOR", "ABSTRACT_PROPERTY_GETTER_WITHOUT_ANNOTATION", "ABSTRACT_PROPERTY_SETTER_WITHOUT_ANNOTATION", "KDocMissingDocumentation", "NON_ACTUAL_MEMBER_DECLARATION")
internal class RecordingDatabase_Impl : RecordingDatabase() {
  /**
   * Each DAO is built on its first request and then reused, and it is handed this database
   * instance. Kotlin's default lazy is synchronized, so concurrent first calls still share one
   * object.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _mergePartDao: Lazy<MergePartDao> = lazy {
    MergePartDao_Impl(this)
  }

  /**
   * The first argument is the schema version, which Room compares with the stored version to
   * decide whether migrations run. The first hash string is also written into room_master_table by
   * createAllTables, so the two copies must stay identical.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "65d51fea3f15d35bff8d4a895b4a6f9f", "d6559c8c57eb8d0f8ff5b8c7aa85c218") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // displayName is the only key, so a second row with the same name conflicts on insert. The
        // nullable URI and size columns let a row exist when only the local copy or only the Drive
        // copy is known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`displayName` TEXT NOT NULL, `localUri` TEXT, `driveUri` TEXT, `localSizeBytes` INTEGER, `driveSizeBytes` INTEGER, `lastModified` INTEGER NOT NULL, `durationSeconds` INTEGER, PRIMARY KEY(`displayName`))")
        // The composite key allows one row per position inside a merged recording. The same
        // partName may appear under several merged names, so it is indexed separately below rather
        // than made unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `merge_parts` (`mergedName` TEXT NOT NULL, `position` INTEGER NOT NULL, `partName` TEXT NOT NULL, `frameStart` INTEGER NOT NULL, `frameCount` INTEGER NOT NULL, `startTimeUs` INTEGER NOT NULL, `durationUs` INTEGER NOT NULL, `originalLastModified` INTEGER NOT NULL, `encoderDelayUs` INTEGER NOT NULL, `encoderPaddingUs` INTEGER NOT NULL, PRIMARY KEY(`mergedName`, `position`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_merge_parts_partName` ON `merge_parts` (`partName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps the master table at a single row on repeated runs instead of
        // failing on the existing key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65d51fea3f15d35bff8d4a895b4a6f9f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped, and room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `merge_parts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This has to run on every open, or observers of the two tables would not be notified of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Any FTS sync triggers are removed before migration SQL runs against the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The method builds the expected TableInfo for each table and compares it by equals with
      // what read() reports from the connection. It stops at the first mismatch and returns false
      // with Expected/Found text. If recordings fails, merge_parts is not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Booleans mark NOT NULL, matching the CREATE statement. The integer is the column's place
        // in the primary key: 1 for displayName and 0 for columns outside the key.
        _columnsRecordings.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("driveUri", TableInfo.Column("driveUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("localSizeBytes", TableInfo.Column("localSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("driveSizeBytes", TableInfo.Column("driveSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return ValidationResult(false, "recordings(com.cyremex.callvault.data.recordings.db.RecordingEntry).\n" +
                  " Expected:\n" + _infoRecordings + "\n" +
                  " Found:\n" + _existingRecordings)
        }
        val _columnsMergeParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // mergedName 1 and position 2 encode the key order (mergedName, position). Swapping the
        // two numbers would no longer match the table as created and would fail validation.
        _columnsMergeParts.put("mergedName", TableInfo.Column("mergedName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("position", TableInfo.Column("position", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("partName", TableInfo.Column("partName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("frameStart", TableInfo.Column("frameStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("frameCount", TableInfo.Column("frameCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("startTimeUs", TableInfo.Column("startTimeUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("durationUs", TableInfo.Column("durationUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("originalLastModified", TableInfo.Column("originalLastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("encoderDelayUs", TableInfo.Column("encoderDelayUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("encoderPaddingUs", TableInfo.Column("encoderPaddingUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMergeParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMergeParts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The name, non-unique flag, column and ASC order must all match the CREATE INDEX
        // statement, or validation reports a mismatch.
        _indicesMergeParts.add(TableInfo.Index("index_merge_parts_partName", false, listOf("partName"), listOf("ASC")))
        val _infoMergeParts: TableInfo = TableInfo("merge_parts", _columnsMergeParts, _foreignKeysMergeParts, _indicesMergeParts)
        val _existingMergeParts: TableInfo = read(connection, "merge_parts")
        if (!_infoMergeParts.equals(_existingMergeParts)) {
          return ValidationResult(false, "merge_parts(com.cyremex.callvault.data.recordings.db.MergePartEntry).\n" +
                  " Expected:\n" + _infoMergeParts + "\n" +
                  " Found:\n" + _existingMergeParts)
        }
        // Reached only when both tables match their expected layouts.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables or views exist, so the tracker watches just the two named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "merge_parts")
  }

  public override fun clearAllTables() {
    // Deletes the rows of both tables while keeping their schema.
    super.performClear(false, "recordings", "merge_parts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that they are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MergePartDao::class, MergePartDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set is empty, so Room needs no spec objects for automatic migrations.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The list is empty, so no version step is migrated automatically.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily built instance, as does mergePartDao below.
   */
  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun mergePartDao(): MergePartDao = _mergePartDao.value
}
