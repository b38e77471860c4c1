/*
 * Builds the shared state that the recording tests run against: a temporary folder registered with
 * FolderDocumentsProvider and saved as the app's recording folder, plus a CallLog provider that
 * serves rows from a companion list. Constructing the fixture clears that list and registers the
 * provider. Tests then add files with put and calls with addCall. close must run after each test
 * so that the cached RecordingDatabase is closed and dropped and the folder is deleted. The call
 * list lives in the companion, so every fixture in the process shares it.
 */
package com.cyremex.callvault.data.recordings

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.telecom.PhoneAccountHandle
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric

/** A recording folder behind the stand-in document provider, and a call log with given rows. */
class LibraryFixture {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new temporary directory for each fixture, so files written by one test never reach
     * another.
     */
    val folder: File = Files.createTempDirectory("recordings").toFile()
    val folderUri: Uri = FolderDocumentsProvider.treeUri()

    init {
        FolderDocumentsProvider.register(folder)
        // Points the app's recording folder at this directory through the provider's tree URI.
        AppPreferences(context).recordingFolderUri = folderUri
        // Clears rows left by an earlier test, since calls is shared across the whole process.
        calls.clear()
        // Registers CallLogProvider under the real CallLog authority, so code that queries
        // CallLog.Calls gets the rows added here.
        Robolectric.buildContentProvider(CallLogProvider::class.java)
            .create(ProviderInfo().apply { authority = CallLog.AUTHORITY })
    }

    /** A call in the log: start, seconds, CallLog.Calls type, number, and the SIM's phone account. */
    fun addCall(startedAt: Long, seconds: Long, type: Int, number: String, account: PhoneAccountHandle? = null) {
        // The row order is start, seconds, type and number, then the account's flattened component
        // name and id. With no account, listOfNotNull drops the last two, leaving four entries;
        // the query's getOrNull then yields null for those columns.
        calls += listOfNotNull<Any>(startedAt, seconds, type, number, account?.componentName?.flattenToString(), account?.id).toTypedArray()
    }

    /** Puts a copy of a test audio resource into the folder as [name]. */
    fun put(name: String, resource: String = "part1.ogg"): File =
        File(folder, name).also { f -> javaClass.getResourceAsStream("/audio/$resource")!!.use { f.outputStream().use(it::copyTo) } }

    /** Each test has a new app and files folder, so the process-wide catalog is dropped. */
    fun close() {
        // The private static instance is read by reflection and then closed and set to null, so
        // the next test does not reuse it.
        val field = RecordingDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as RecordingDatabase?)?.close()
        field.set(null, null)
        folder.deleteRecursively()
    }

    /**
     * Answers queries only; when no projection is given, the columns default to date, duration,
     * type and number.
     */
    class CallLogProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER)
            // The first two selection args, when present, bound the call start inclusively, and a
            // missing arg leaves that side open. For example, args ("100", "200") keep only the
            // rows whose start lies between 100 and 200.
            val from = args?.getOrNull(0)?.toLong() ?: Long.MIN_VALUE
            val to = args?.getOrNull(1)?.toLong() ?: Long.MAX_VALUE
            return MatrixCursor(columns).apply {
                calls.filter { (it[0] as Long) in from..to }.forEach { row ->
                    addRow(columns.map { c -> when (c) {
                        CallLog.Calls.DATE -> row[0]; CallLog.Calls.DURATION -> row[1]
                        CallLog.Calls.TYPE -> row[2]; CallLog.Calls.NUMBER -> row[3]
                        // The account columns use getOrNull because rows added without an account
                        // have only four entries; any other requested column is null.
                        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME -> row.getOrNull(4); CallLog.Calls.PHONE_ACCOUNT_ID -> row.getOrNull(5); else -> null
                    } })
                }
            }
        }

        /**
         * Writes have no effect: insert returns null, and delete and update report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion so that CallLogProvider, which Robolectric creates rather than the
         * fixture, reads the same rows; each row has the layout that addCall writes.
         */
        val calls = mutableListOf<Array<Any>>()
    }
}
