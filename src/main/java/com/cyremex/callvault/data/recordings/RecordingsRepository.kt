package com.cyremex.callvault.data.recordings

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.DocumentsContract
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.system.storage.CloudCopyPolicy
import com.cyremex.callvault.utils.AppLogger
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The recording library: reads what a recording's file name says (time, direction, number,
 * contact, VoIP app), lists the recording folders through SAF, turns catalog rows into list
 * items, and resolves contact names.
 *
 * The catalog itself is [RecordingCatalog]; the listing, deleting and rescanning steps are the
 * extension functions beside this file.
 */
object RecordingsRepository {

    const val TAG = "CV:RecordingsRepo"

    /** One row of the library. */
    data class RecordingItem(
        /** Where the recording is played from: the local copy when there is one, else Drive. */
        val uri: Uri,
        val displayName: String,
        val startedAtMillis: Long? = null,
        val durationSeconds: Long? = null,
        val localUri: Uri? = null,
        val driveUri: Uri? = null,
        val sizeBytes: Long = 0L,
        val lastModified: Long = 0L,
        val direction: RecordingDirection? = null,
        val number: String? = null,
        val contactName: String? = null,
        /** The app of a VoIP recording, as its name gives it. */
        val voipApp: String? = null,
        /** The SIM the call used, when the phone has more than one. */
        val simLabel: String? = null,
        /** The start (or, without one, the file time) as the phone's locale writes it. */
        val displayDate: String? = null,
    )

    /** One audio document in a SAF folder. */
    data class FolderFile(
        val displayName: String,
        val uri: Uri,
        val sizeBytes: Long,
        val lastModified: Long,
    )

    /** What a recording's file name says; each part is null when the name does not carry it. */
    data class ParsedName(
        val startedAtMillis: Long?,
        val direction: RecordingDirection?,
        val number: String?,
        val contactName: String?,
        val voipApp: String?,
    )

    /** The extensions of the audio that the library lists. */
    private val AUDIO_EXTENSIONS = setOf("ogg", "opus", "oga", "m4a", "mp4", "aac", "mp3", "wav")

    /** `{date}`: local time with milliseconds and the UTC offset. */
    private val STAMP = Regex("""(\d{8}_\d{6}\.\d{3})([+-]\d{4})""")

    /** The kind marker right after the stamp. */
    private val MARKER = Regex("""^_(in|out|import(?:_transcribeonly)?|voip(?:-([^_\s.]+))?)(?=_|$)""")

    /** The Honor dialer's `Name@number_yyyyMMddHHmmss`. */
    private val HONOR = Regex("""^(.*)@(\+?\d*)_(\d{14})$""")

    private val PHONE_LIKE = Regex("""^\+?[\d\s\-().]{3,}$""")

    private const val STAMP_PATTERN = "yyyyMMdd_HHmmss.SSSZ"
    private const val HONOR_PATTERN = "yyyyMMddHHmmss"

    /** Whether [text] reads as a phone number rather than a name. */
    fun looksLikePhoneNumber(text: String): Boolean =
        PHONE_LIKE.matches(text.trim()) && text.count(Char::isDigit) >= 3

    /** The name without its audio extension. */
    private fun stemOf(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0 && name.substring(dot + 1).lowercase() in AUDIO_EXTENSIONS) name.substring(0, dot) else name
    }

    /** Whether [name] is an audio file the library lists. */
    internal fun isAudioName(name: String): Boolean =
        !name.startsWith(".") && name.substringAfterLast('.', "").lowercase() in AUDIO_EXTENSIONS

    /** Reads the time, direction, number, contact and VoIP app out of a recording's name. */
    fun parseName(name: String): ParsedName {
        val stem = stemOf(name)
        HONOR.matchEntire(stem)?.let { m ->
            val at = runCatching {
                SimpleDateFormat(HONOR_PATTERN, Locale.US).apply { isLenient = false }.parse(m.groupValues[3])?.time
            }.getOrNull()
            return ParsedName(
                startedAtMillis = at,
                direction = null,
                number = m.groupValues[2].takeIf { it.isNotEmpty() },
                contactName = m.groupValues[1].takeIf { it.isNotBlank() },
                voipApp = null,
            )
        }
        val stamp = STAMP.find(stem)
            ?: return ParsedName(null, null, null, null, null)
        val startedAt = runCatching {
            SimpleDateFormat(STAMP_PATTERN, Locale.US).apply { isLenient = false }.parse(stamp.value)?.time
        }.getOrNull()
        var rest = stem.substring(stamp.range.last + 1)
        var direction: RecordingDirection? = null
        var voipApp: String? = null
        val marker = MARKER.find(rest)
        if (marker != null) {
            val kind = marker.groupValues[1]
            when {
                kind == "in" -> direction = RecordingDirection.INCOMING
                kind == "out" -> direction = RecordingDirection.OUTGOING
                kind.startsWith("voip") -> voipApp = marker.groupValues[2].takeIf { it.isNotEmpty() } ?: "VoIP"
            }
            // An import keeps its original name after the marker; that is no contact.
            if (kind.startsWith("import")) return ParsedName(startedAt, null, null, null, null)
            rest = rest.substring(marker.range.last + 1)
        }
        // Whatever stands before and after the stamp is the number and the contact; a lone `in` or
        // `out` there is the direction of a template that puts `{direction}` elsewhere.
        val fields = (stem.substring(0, stamp.range.first).split('_') + rest.split('_'))
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toMutableList()
        val side = fields.indexOfFirst { it == "in" || it == "out" }
        if (marker == null && side >= 0) {
            direction = if (fields.removeAt(side) == "in") RecordingDirection.INCOMING else RecordingDirection.OUTGOING
        }
        val number = fields.firstOrNull(::looksLikePhoneNumber)
        val contact = fields.filter { it != number }.joinToString("_").takeIf { it.isNotEmpty() }
        return ParsedName(startedAt, direction, number, contact, voipApp)
    }

    /**
     * A phone-call recording whose name carries no direction (a template without
     * `{direction}`, or the Honor dialer's naming), so the call log has to supply it.
     */
    fun isCarrierCallWithoutDirection(name: String): Boolean {
        if (ImportedRecording.isImported(name)) return false
        val parsed = parseName(name)
        return parsed.startedAtMillis != null && parsed.direction == null && parsed.voipApp == null
    }

    /**
     * Whether a file found in the device folder seeds the catalog under [target]. With the
     * Drive target recordings leave the device, so only files that never go to the cloud
     * (imports) are catalogued from the device folder.
     */
    fun seedsFromDevice(target: StorageTarget, name: String): Boolean =
        isAudioName(name) && (target != StorageTarget.DRIVE || !CloudCopyPolicy.mayGoToCloud(name))

    /** A catalog row as a library item, or null when the row names no audio or has no copy. */
    fun toItem(entry: RecordingEntry): RecordingItem? {
        if (!isAudioName(entry.displayName)) return null
        val local = entry.localUri?.let(Uri::parse)
        val drive = entry.driveUri?.let(Uri::parse)
        val uri = local ?: drive ?: return null
        val parsed = parseName(entry.displayName)
        val shownAt = parsed.startedAtMillis ?: entry.lastModified.takeIf { it > 0L }
        return RecordingItem(
            uri = uri,
            displayName = entry.displayName,
            startedAtMillis = parsed.startedAtMillis,
            durationSeconds = entry.durationSeconds,
            localUri = local,
            driveUri = drive,
            sizeBytes = entry.localSizeBytes ?: entry.driveSizeBytes ?: 0L,
            lastModified = entry.lastModified,
            direction = parsed.direction,
            number = parsed.number,
            contactName = parsed.contactName,
            voipApp = parsed.voipApp,
            displayDate = shownAt?.let {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
            },
        )
    }

    /**
     * The audio documents directly in the SAF tree [folder]. A folder that cannot be read gives
     * an empty list.
     */
    fun enumerateFolder(context: Context, folder: Uri): List<FolderFile> = runCatching {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            folder, DocumentsContract.getTreeDocumentId(folder),
        )
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        context.contentResolver.query(children, projection, null, null, null)?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val name = c.getString(1) ?: continue
                    if (c.getString(4) == DocumentsContract.Document.MIME_TYPE_DIR || !isAudioName(name)) continue
                    add(
                        FolderFile(
                            displayName = name,
                            uri = DocumentsContract.buildDocumentUriUsingTree(folder, c.getString(0)),
                            sizeBytes = if (c.isNull(2)) -1L else c.getLong(2),
                            lastModified = if (c.isNull(3)) 0L else c.getLong(3),
                        ),
                    )
                }
            }
        }.orEmpty()
    }.getOrElse {
        AppLogger.w(TAG, "Could not list $folder: ${it.message}")
        emptyList()
    }

    /**
     * Catalog rows for what the recording folder and the Drive folder hold now, one row per
     * name with its local and its Drive copy.
     */
    suspend fun scanFolders(context: Context): List<RecordingEntry> = withContext(Dispatchers.IO) {
        val prefs = AppPreferences(context)
        val local = prefs.recordingFolderUri?.let { enumerateFolder(context, it) }.orEmpty()
        val drive = prefs.driveFolderUri
            ?.takeIf { it != prefs.recordingFolderUri }
            ?.let { enumerateFolder(context, it) }
            .orEmpty()
        val rows = LinkedHashMap<String, RecordingEntry>()
        for (f in local) {
            rows[f.displayName] = RecordingEntry(
                displayName = f.displayName,
                localUri = f.uri.toString(),
                localSizeBytes = f.sizeBytes.takeIf { it >= 0 },
                lastModified = f.lastModified,
            )
        }
        for (f in drive) {
            val row = rows[f.displayName] ?: RecordingEntry(displayName = f.displayName, lastModified = f.lastModified)
            rows[f.displayName] = row.copy(
                driveUri = f.uri.toString(),
                driveSizeBytes = f.sizeBytes.takeIf { it >= 0 },
                lastModified = maxOf(row.lastModified, f.lastModified),
            )
        }
        rows.values.toList()
    }

    /** The rows a new, empty catalog is seeded with: everything the folders hold. */
    suspend fun importRecordings(context: Context): List<RecordingEntry> {
        val rows = scanFolders(context)
        AppLogger.i(TAG, "Seeding the catalog with ${rows.size} recordings from the folders")
        return rows
    }

    /** The contact saved for [number], or null (no match, or contacts cannot be read). */
    fun lookupContactName(context: Context, number: String): String? = runCatching {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(
            uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
    }.getOrNull()
}
