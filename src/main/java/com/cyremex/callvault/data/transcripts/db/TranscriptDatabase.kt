package com.cyremex.callvault.data.transcripts.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Transcripts and everything else kept per recording: summaries, notes, waveforms, speaker
 * turns, tags, favourites, flags and library labels. Rows are keyed by the recording's display
 * name.
 */
@Database(
    entities = [
        TranscriptEntry::class,
        TranscriptSegmentEntry::class,
        TranscriptSegmentFts::class,
        RecordingNoteEntry::class,
        RecordingNoteFts::class,
        RecordingWaveformEntry::class,
        CallSummaryEntry::class,
        CallSummaryFts::class,
        SpeakerTurnsEntry::class,
        RecordingTagEntry::class,
        RecordingFavouriteEntry::class,
        RecordingFlagEntry::class,
        RecordingLabelEntry::class,
    ],
    version = 10,
    exportSchema = false,
)
@TypeConverters(TranscriptStateConverter::class)
abstract class TranscriptDatabase : RoomDatabase() {

    abstract fun transcriptDao(): TranscriptDao

    abstract fun noteDao(): RecordingNoteDao

    abstract fun summaryDao(): CallSummaryDao

    abstract fun speakerTurnsDao(): SpeakerTurnsDao

    abstract fun tagDao(): RecordingTagDao

    abstract fun favouriteDao(): RecordingFavouriteDao

    abstract fun flagDao(): RecordingFlagDao

    abstract fun labelDao(): RecordingLabelDao

    companion object {
        private const val NAME = "transcripts.db"

        @Volatile
        private var instance: TranscriptDatabase? = null

        /** The one database of the process; the first call creates the file. */
        fun get(context: Context): TranscriptDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TranscriptDatabase::class.java,
                    NAME,
                ).addMigrations(MIGRATION_9_10).build().also { instance = it }
            }

        /** Version 10 keeps whether the user gave a call's speaker map. */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE speaker_turns ADD COLUMN confirmed INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Whether the database file is there yet, without creating it. */
        fun exists(context: Context): Boolean = context.getDatabasePath(NAME).exists()
    }
}
