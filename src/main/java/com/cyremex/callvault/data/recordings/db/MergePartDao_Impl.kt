/*
 * Implements MergePartDao by running its SQL directly on a Room database connection inside
 * performSuspending. Writes go through an insert adapter that binds each MergePartEntry field to a
 * merge_parts column. Reads prepare a statement, bind the merged name, step through the rows and
 * build names or entries. Entity field names differ from column names: recordingFileId is stored
 * in mergedName, displayName in partName and fileLastModified in originalLastModified. Renaming
 * either side therefore means changing the SQL, the bind order and the column lookups together.
 */
package com.cyremex.callvault.data.recordings.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces")
class MergePartDao_Impl(
    private val __db: RoomDatabase,
) : MergePartDao {
    /**
     * Holds the INSERT text and the per-entity binding that insertAll hands to Room for each part
     * in the list.
     */
    private val __insertAdapterOfMergePartEntry = object : EntityInsertAdapter<MergePartEntry>() {
        // A part already stored at the same (mergedName, position) is replaced whole.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `merge_parts` (`mergedName`,`position`,`partName`,`frameStart`,`frameCount`,`startTimeUs`,`durationUs`,`originalLastModified`,`encoderDelayUs`,`encoderPaddingUs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: MergePartEntry) {
            // The bind positions 1 to 10 follow the column list in createQuery.
            statement.bindText(1, entity.recordingFileId)
            // position is an Int on the entity but is bound as a 64-bit integer; partsOf narrows
            // it back with toInt.
            statement.bindLong(2, entity.position.toLong())
            // The part's displayName is stored in the partName column, not in a column of the same
            // name.
            statement.bindText(3, entity.displayName)
            statement.bindLong(4, entity.frameStart)
            statement.bindLong(5, entity.frameCount)
            statement.bindLong(6, entity.startTimeUs)
            statement.bindLong(7, entity.durationUs)
            // fileLastModified is stored in originalLastModified, and partsOf reads it back from
            // there.
            statement.bindLong(8, entity.fileLastModified)
            statement.bindLong(9, entity.encoderDelayUs)
            statement.bindLong(10, entity.encoderPaddingUs)
        }
    }

    /**
     * All parts are written in one transaction, so a failure part way leaves none of them.
     */
    public override suspend fun insertAll(parts: List<MergePartEntry>): Unit = performSuspending(
        db = __db,
        isReadOnly = false,
        inTransaction = true
    ) { _connection: SQLiteConnection ->
        __insertAdapterOfMergePartEntry.insert(_connection, parts)
    }

    public override suspend fun allMergedNames(): List<String> {
        val _sql: String = "SELECT DISTINCT mergedName FROM merge_parts"
        // Runs read-only and outside a transaction (the true, false arguments); DISTINCT makes a
        // merged recording with, say, three part rows appear once.
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // Column 0 is the only selected column, mergedName, so it is read by position
                    // rather than looked up by name.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            }
        }
    }

    public override suspend fun partsOf(mergedName: String): List<MergePartEntry> {
        val _sql: String = "SELECT * FROM merge_parts WHERE mergedName = ? ORDER BY position"
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mergedName)
                // With SELECT * the column order comes from the table, so each index is found by
                // name; getColumnIndexOrThrow fails the whole call if any column is missing.
                val _columnIndexOfRecordingFileId: Int = getColumnIndexOrThrow(_stmt, "mergedName")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "partName")
                val _columnIndexOfFrameStart: Int = getColumnIndexOrThrow(_stmt, "frameStart")
                val _columnIndexOfFrameCount: Int = getColumnIndexOrThrow(_stmt, "frameCount")
                val _columnIndexOfStartTimeUs: Int = getColumnIndexOrThrow(_stmt, "startTimeUs")
                val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
                val _columnIndexOfFileLastModified: Int =
                    getColumnIndexOrThrow(_stmt, "originalLastModified")
                val _columnIndexOfEncoderDelayUs: Int = getColumnIndexOrThrow(_stmt, "encoderDelayUs")
                val _columnIndexOfEncoderPaddingUs: Int =
                    getColumnIndexOrThrow(_stmt, "encoderPaddingUs")
                val _result: MutableList<MergePartEntry> = mutableListOf()
                // Rows arrive sorted by the ORDER BY position clause, so the list keeps the parts
                // in playing order; a name with no parts gives an empty list.
                while (_stmt.step()) {
                    // Every column is NOT NULL, so each is read without a null check.
                    val _item: MergePartEntry = MergePartEntry(
                        recordingFileId = _stmt.getText(_columnIndexOfRecordingFileId),
                        position = _stmt.getLong(_columnIndexOfPosition).toInt(),
                        displayName = _stmt.getText(_columnIndexOfDisplayName),
                        frameStart = _stmt.getLong(_columnIndexOfFrameStart),
                        frameCount = _stmt.getLong(_columnIndexOfFrameCount),
                        startTimeUs = _stmt.getLong(_columnIndexOfStartTimeUs),
                        durationUs = _stmt.getLong(_columnIndexOfDurationUs),
                        fileLastModified = _stmt.getLong(_columnIndexOfFileLastModified),
                        encoderDelayUs = _stmt.getLong(_columnIndexOfEncoderDelayUs),
                        encoderPaddingUs = _stmt.getLong(_columnIndexOfEncoderPaddingUs)
                    )
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Deleting a name that has no parts changes nothing and raises no error.
     */
    public override suspend fun deleteFor(mergedName: String) {
        val _sql: String = "DELETE FROM merge_parts WHERE mergedName = ?"
        // A write that runs inside a transaction (the false, true arguments).
        performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mergedName)
                // A single step executes the DELETE; the statement returns no rows to read.
                _stmt.step()
            }
        }
    }

    public companion object {
        /**
         * No type converters are needed, because every column maps to String, Int or Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
