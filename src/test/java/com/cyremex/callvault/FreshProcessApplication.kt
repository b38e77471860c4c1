package com.cyremex.callvault

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase

/**
 * The Application of every Robolectric test (robolectric.properties). Each test stands for a new
 * process with its own app and files, but the JVM keeps the process-wide singletons of earlier
 * tests, bound to an earlier app: they are dropped here, as a new process starts without them.
 */
class FreshProcessApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        for (database in listOf(RecordingDatabase::class.java, TranscriptDatabase::class.java)) {
            (drop(database, "instance") as RoomDatabase?)?.close()
        }
        // The view-model factory keeps the first Application it was given.
        drop(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        // FileProvider keeps each authority's paths under the first app's files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun drop(owner: Class<*>, field: String): Any? =
        owner.getDeclaredField(field).apply { isAccessible = true }.let { f -> f.get(null).also { f.set(null, null) } }
}
