package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** The per-recording extras: notes, and the waveform peaks drawn ahead of playback. */
@Dao
interface RecordingNoteDao {

    @Query("SELECT * FROM recording_notes WHERE displayName = :displayName")
    suspend fun note(displayName: String): RecordingNoteEntry?

    /** Updates a stored note in place, so the full-text triggers re-index it. */
    @Upsert
    suspend fun upsert(entry: RecordingNoteEntry)

    @Query("DELETE FROM recording_notes WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)

    @Upsert
    suspend fun upsertWaveform(entry: RecordingWaveformEntry)

    /** The recording's drawn peaks as [Waveform.encode] wrote them, again after each draw; null before one. */
    @Query("SELECT peaks FROM recording_waveforms WHERE displayName = :displayName")
    fun observeWaveform(displayName: String): Flow<String?>
}
