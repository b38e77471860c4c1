package com.cyremex.callvault

import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.services.call.CallSessionManager

/**
 * The Application of every Robolectric test (robolectric.properties). Each test stands for a new
 * process with its own app and files, but the JVM keeps the process-wide singletons of earlier
 * tests, bound to an earlier app: they are dropped here, as a new process starts without them.
 * Then the app's own start runs. Calling [onCreate] again starts the process anew with what the
 * earlier one stored.
 */
class FreshProcessApplication : CallVaultApplication() {
    override fun onCreate() {
        for (database in listOf(RecordingDatabase::class.java, TranscriptDatabase::class.java)) {
            (drop(database, "instance") as RoomDatabase?)?.close()
        }
        // The view-model factory keeps the first Application it was given.
        drop(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        // The call session listens to the call state of an earlier test's phone.
        drop(CallSessionManager::class.java, "instance")
        // A state an earlier test wrote, with no composition left to apply it, would keep Compose
        // from ever being idle.
        Snapshot.sendApplyNotifications()
        // FileProvider keeps each authority's paths, under an earlier test's files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The system starts the manifest's providers before the app: androidx.startup's starts
        // WorkManager, here its test form, whose work runs when a test drives it.
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }

    private fun drop(owner: Class<*>, field: String): Any? =
        owner.getDeclaredField(field).apply { isAccessible = true }.let { f -> f.get(null).also { f.set(null, null) } }
}
