/*
 * Stores and reads recording rows in the `recordings` SQLite table through Room, with one
 * hand-written SQL statement per operation. Each row pairs a display name with an optional local
 * copy and an optional drive copy (URI plus size), a last-modified value and an optional duration.
 * Whole rows are written through one insert adapter. The update methods change only one side of a
 * row, and deleteEmpty later removes rows left with neither URI. Every call borrows a connection
 * from performSuspending, either read-only or inside a write transaction, and closes its prepared
 * statement through use. observeCopies instead returns a Flow that re-runs its query whenever the
 * table changes.
 */
package com.cyremex.callvault.data.recordings.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces")
class RecordingDao_Impl(
    private val __db: RoomDatabase,
) : RecordingDao {
    /**
     * Writes whole RecordingEntry rows. The seven bind positions in bind must stay in the same
     * order as the column list in createQuery, or values land in the wrong columns.
     */
    private val __insertAdapterOfRecordingEntry = object : EntityInsertAdapter<RecordingEntry>() {
        // OR REPLACE deletes any existing row that conflicts on a unique or primary key and
        // inserts the new one. Every column is therefore overwritten, so an entry whose driveUri
        // is null wipes a drive URI that was stored earlier.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`displayName`,`localUri`,`driveUri`,`localSizeBytes`,`driveSizeBytes`,`lastModified`,`durationSeconds`) VALUES (?,?,?,?,?,?,?)"

        // The nullable fields go through explicit bindNull branches because bindText and bindLong
        // take only non-null values.
        protected override fun bind(statement: SQLiteStatement, entity: RecordingEntry) {
            statement.bindText(1, entity.displayName)
            val _tmpLocalUri: String? = entity.localUri
            if (_tmpLocalUri == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, _tmpLocalUri)
            }
            val _tmpDriveUri: String? = entity.driveUri
            if (_tmpDriveUri == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, _tmpDriveUri)
            }
            val _tmpLocalSizeBytes: Long? = entity.localSizeBytes
            if (_tmpLocalSizeBytes == null) {
                statement.bindNull(4)
            } else {
                statement.bindLong(4, _tmpLocalSizeBytes)
            }
            val _tmpDriveSizeBytes: Long? = entity.driveSizeBytes
            if (_tmpDriveSizeBytes == null) {
                statement.bindNull(5)
            } else {
                statement.bindLong(5, _tmpDriveSizeBytes)
            }
            // lastModified is non-nullable, so it is bound directly with no null branch.
            statement.bindLong(6, entity.lastModified)
            val _tmpDurationSeconds: Long? = entity.durationSeconds
            if (_tmpDurationSeconds == null) {
                statement.bindNull(7)
            } else {
                statement.bindLong(7, _tmpDurationSeconds)
            }
        }
    }

    /**
     * Runs the single insert inside a write transaction.
     */
    public override suspend fun upsert(entry: RecordingEntry): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true
    ) { _connection: SQLiteConnection ->
        __insertAdapterOfRecordingEntry.insert(_connection, entry)
    }

    /**
     * The whole list is inserted inside one transaction, so the rows are written as a unit. An
     * empty list writes nothing.
     */
    public override suspend fun upsertAll(entries: List<RecordingEntry>): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true
    ) { _connection: SQLiteConnection ->
        __insertAdapterOfRecordingEntry.insert(_connection, entries)
    }

    /**
     * The array names the tables whose changes make the Flow query again, so any write to
     * recordings emits a fresh list. The query has no ORDER BY, so collectors must not rely on row
     * order.
     */
    public override fun observeCopies(): Flow<List<RecordingCopies>> =
        createFlow(__db, false, arrayOf("recordings")) { _connection: SQLiteConnection ->
            val _sql: String = "SELECT displayName, localUri, driveUri FROM recordings"
            _connection.prepare(_sql).use { _stmt ->
                val _result: MutableList<RecordingCopies> = mutableListOf()
                // Columns are read by position (0, 1, 2), which matches the order of the SELECT
                // list. displayName is read as non-null and the two URIs as nullable.
                while (_stmt.step()) {
                    val _item: RecordingCopies
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(0)
                    val _tmpLocalUri: String?
                    if (_stmt.isNull(1)) {
                        _tmpLocalUri = null
                    } else {
                        _tmpLocalUri = _stmt.getText(1)
                    }
                    val _tmpDriveUri: String?
                    if (_stmt.isNull(2)) {
                        _tmpDriveUri = null
                    } else {
                        _tmpDriveUri = _stmt.getText(2)
                    }
                    _item = RecordingCopies(
                        displayName = _tmpDisplayName,
                        localUri = _tmpLocalUri,
                        driveUri = _tmpDriveUri
                    )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns every row, newest first. For example, rows ("a", 100), ("b", 100) and ("c", 200)
     * come back as c, b, a, because rows with the same lastModified fall back to displayName
     * descending.
     */
    public override suspend fun getAll(): List<RecordingEntry> {
        val _sql: String =
            "SELECT * FROM recordings ORDER BY lastModified DESC, displayName DESC"
        // The arguments mean read-only and no transaction.
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
                val _columnIndexOfDriveUri: Int = getColumnIndexOrThrow(_stmt, "driveUri")
                val _columnIndexOfLocalSizeBytes: Int =
                    getColumnIndexOrThrow(_stmt, "localSizeBytes")
                val _columnIndexOfDriveSizeBytes: Int =
                    getColumnIndexOrThrow(_stmt, "driveSizeBytes")
                val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
                val _columnIndexOfDurationSeconds: Int =
                    getColumnIndexOrThrow(_stmt, "durationSeconds")
                val _result: MutableList<RecordingEntry> = mutableListOf()
                // Each nullable column is checked with isNull before it is read, so SQL NULL
                // becomes Kotlin null and not 0 or an empty string.
                while (_stmt.step()) {
                    val _item: RecordingEntry
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpLocalUri: String?
                    if (_stmt.isNull(_columnIndexOfLocalUri)) {
                        _tmpLocalUri = null
                    } else {
                        _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
                    }
                    val _tmpDriveUri: String?
                    if (_stmt.isNull(_columnIndexOfDriveUri)) {
                        _tmpDriveUri = null
                    } else {
                        _tmpDriveUri = _stmt.getText(_columnIndexOfDriveUri)
                    }
                    val _tmpLocalSizeBytes: Long?
                    if (_stmt.isNull(_columnIndexOfLocalSizeBytes)) {
                        _tmpLocalSizeBytes = null
                    } else {
                        _tmpLocalSizeBytes = _stmt.getLong(_columnIndexOfLocalSizeBytes)
                    }
                    val _tmpDriveSizeBytes: Long?
                    if (_stmt.isNull(_columnIndexOfDriveSizeBytes)) {
                        _tmpDriveSizeBytes = null
                    } else {
                        _tmpDriveSizeBytes = _stmt.getLong(_columnIndexOfDriveSizeBytes)
                    }
                    val _tmpLastModified: Long
                    _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
                    val _tmpDurationSeconds: Long?
                    if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
                        _tmpDurationSeconds = null
                    } else {
                        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
                    }
                    _item = RecordingEntry(
                        displayName = _tmpDisplayName,
                        localUri = _tmpLocalUri,
                        driveUri = _tmpDriveUri,
                        localSizeBytes = _tmpLocalSizeBytes,
                        driveSizeBytes = _tmpDriveSizeBytes,
                        lastModified = _tmpLastModified,
                        durationSeconds = _tmpDurationSeconds
                    )
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Returns the names of rows whose displayName ends in .md or .json. SQLite's LIKE ignores
     * ASCII case by default, so "NOTES.MD" also matches.
     */
    public override suspend fun sidecarNames(): List<String> {
        val _sql: String =
            "SELECT displayName FROM recordings WHERE displayName LIKE '%.md' OR displayName LIKE '%.json'"
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * COUNT(*) always yields exactly one row, even on an empty table, so the else branch that
     * returns 0 only guards the case where step finds no row.
     */
    public override suspend fun count(): Int {
        val _sql: String = "SELECT COUNT(*) FROM recordings"
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    // SQLite returns the count as a 64-bit integer, which is narrowed to Int here.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }
    }

    /**
     * Looks up an exact displayName match. Returns null when no row matches, and LIMIT 1 means at
     * most one row is read.
     */
    public override suspend fun findByName(displayName: String): RecordingEntry? {
        val _sql: String = "SELECT * FROM recordings WHERE displayName = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // The name is bound as a parameter, not spliced into the SQL, so quotes or % in a
                // name are matched literally.
                _stmt.bindText(_argIndex, displayName)
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
                val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
                val _columnIndexOfDriveUri: Int = getColumnIndexOrThrow(_stmt, "driveUri")
                val _columnIndexOfLocalSizeBytes: Int =
                    getColumnIndexOrThrow(_stmt, "localSizeBytes")
                val _columnIndexOfDriveSizeBytes: Int =
                    getColumnIndexOrThrow(_stmt, "driveSizeBytes")
                val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
                val _columnIndexOfDurationSeconds: Int =
                    getColumnIndexOrThrow(_stmt, "durationSeconds")
                val _result: RecordingEntry?
                if (_stmt.step()) {
                    val _tmpDisplayName: String
                    _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                    val _tmpLocalUri: String?
                    if (_stmt.isNull(_columnIndexOfLocalUri)) {
                        _tmpLocalUri = null
                    } else {
                        _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
                    }
                    val _tmpDriveUri: String?
                    if (_stmt.isNull(_columnIndexOfDriveUri)) {
                        _tmpDriveUri = null
                    } else {
                        _tmpDriveUri = _stmt.getText(_columnIndexOfDriveUri)
                    }
                    val _tmpLocalSizeBytes: Long?
                    if (_stmt.isNull(_columnIndexOfLocalSizeBytes)) {
                        _tmpLocalSizeBytes = null
                    } else {
                        _tmpLocalSizeBytes = _stmt.getLong(_columnIndexOfLocalSizeBytes)
                    }
                    val _tmpDriveSizeBytes: Long?
                    if (_stmt.isNull(_columnIndexOfDriveSizeBytes)) {
                        _tmpDriveSizeBytes = null
                    } else {
                        _tmpDriveSizeBytes = _stmt.getLong(_columnIndexOfDriveSizeBytes)
                    }
                    val _tmpLastModified: Long
                    _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
                    val _tmpDurationSeconds: Long?
                    if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
                        _tmpDurationSeconds = null
                    } else {
                        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
                    }
                    _result = RecordingEntry(
                        displayName = _tmpDisplayName,
                        localUri = _tmpLocalUri,
                        driveUri = _tmpDriveUri,
                        localSizeBytes = _tmpLocalSizeBytes,
                        driveSizeBytes = _tmpDriveSizeBytes,
                        lastModified = _tmpLastModified,
                        durationSeconds = _tmpDurationSeconds
                    )
                } else {
                    _result = null
                }
                _result
            }
        }
    }

    /**
     * Changes only the drive columns of an existing row and leaves localUri and localSizeBytes
     * untouched. It never inserts: if no row has this displayName, nothing changes.
     */
    public override suspend fun setDrive(
        displayName: String,
        driveUri: String,
        driveSizeBytes: Long?,
    ): Unit {
        val _sql: String =
            "UPDATE recordings SET driveUri = ?, driveSizeBytes = ? WHERE displayName = ?"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, driveUri)
                _argIndex = 2
                // A null size is stored as SQL NULL, so the row ends up with a drive URI but no
                // known drive size.
                if (driveSizeBytes == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, driveSizeBytes)
                }
                _argIndex = 3
                _stmt.bindText(_argIndex, displayName)
                // A single step runs the UPDATE. The number of affected rows is not read, so a
                // missing row is not reported.
                _stmt.step()
            }
        }
    }

    /**
     * Removes the local copy's columns but keeps the row, even when driveUri is already null. Such
     * rows stay until deleteEmpty runs.
     */
    public override suspend fun clearLocal(displayName: String) {
        val _sql: String =
            "UPDATE recordings SET localUri = NULL, localSizeBytes = NULL WHERE displayName = ?"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, displayName)
                _stmt.step()
            }
        }
    }

    /**
     * The mirror of clearLocal for the drive side: it nulls driveUri and driveSizeBytes and leaves
     * the row in place.
     */
    public override suspend fun clearDrive(displayName: String) {
        val _sql: String =
            "UPDATE recordings SET driveUri = NULL, driveSizeBytes = NULL WHERE displayName = ?"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, displayName)
                _stmt.step()
            }
        }
    }

    /**
     * Overwrites the duration for the named row. It has no effect when no row matches.
     */
    public override suspend fun setDuration(displayName: String, durationSeconds: Long) {
        val _sql: String = "UPDATE recordings SET durationSeconds = ? WHERE displayName = ?"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, durationSeconds)
                _argIndex = 2
                _stmt.bindText(_argIndex, displayName)
                _stmt.step()
            }
        }
    }

    /**
     * Deletes the named row outright, whatever copies it still lists. A name that is not present
     * is a no-op.
     */
    public override suspend fun deleteByName(displayName: String) {
        val _sql: String = "DELETE FROM recordings WHERE displayName = ?"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, displayName)
                _stmt.step()
            }
        }
    }

    /**
     * Deletes only rows where both URIs are NULL, and the size columns are not checked. For
     * example, a row with localUri null, driveUri null and localSizeBytes 500 is still deleted.
     */
    public override suspend fun deleteEmpty() {
        val _sql: String = "DELETE FROM recordings WHERE localUri IS NULL AND driveUri IS NULL"
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                _stmt.step()
            }
        }
    }

    public companion object {
        /**
         * The entity binds only TEXT and INTEGER values directly, so no type converter classes are
         * required.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
