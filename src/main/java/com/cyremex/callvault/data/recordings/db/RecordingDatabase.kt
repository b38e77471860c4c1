package com.cyremex.callvault.data.recordings.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The durable recording catalog: every recording's local and Drive copy, and the part maps of
 * merged recordings.
 */
@Database(
    entities = [RecordingEntry::class, MergePartEntry::class],
    version = 3,
    exportSchema = false,
)
abstract class RecordingDatabase : RoomDatabase() {

    abstract fun recordingDao(): RecordingDao

    abstract fun mergePartDao(): MergePartDao

    companion object {
        private const val NAME = "recordings.db"

        @Volatile
        private var instance: RecordingDatabase? = null

        /**
         * The one catalog of the process; the first call creates the file. A catalog of version 1
         * or 2 is made anew, and the library fills it again from the recording folder.
         */
        fun get(context: Context): RecordingDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RecordingDatabase::class.java,
                    NAME,
                ).fallbackToDestructiveMigrationFrom(true, 1, 2).build().also { instance = it }
            }
    }
}
