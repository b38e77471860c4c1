/*
 * Keeps pending after-call questions about recordings in SharedPreferences, storing one JSON
 * string per display name and returning them as Held values. hold, release and the update helper
 * share one lock and write with synchronous commits, so their read-modify-write steps don't
 * interleave within this object. peek, all and nextToAsk read without the lock. Notification ids
 * come from a counter in a separate preferences file. Failures are logged and turned into null.
 */
package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.cyremex.callvault.utils.AppLogger
import org.json.JSONObject

object AfterCallDecisions {

    private const val TAG = "CV:AfterCall"
    private const val PREFS_NAME = "cv_after_call_decisions"
    private const val IDS_PREFS_NAME = "cv_after_call_ids"
    private const val KEY_LAST_ID = "last_notification_id"

    private const val FIELD_URI = "uri"
    private const val FIELD_MIME = "mime"
    private const val FIELD_ASKED_AT = "askedAt"
    private const val FIELD_VOIP = "voip"
    private const val FIELD_NOTIFICATION_ID = "notificationId"
    private const val FIELD_DELETE_REQUESTED = "deleteRequested"
    private const val FIELD_DISMISSED = "dismissed"

    /**
     * A record already stored under the same display name is overwritten. The notification id is
     * allocated and saved before the record is written, so the counter advances even when the
     * write fails and null is returned.
     */
    fun hold(
        context: Context,
        displayName: String,
        uri: Uri,
        mimeType: String,
        isVoip: Boolean,
        askedAt: Long = System.currentTimeMillis(),
    ): Held? = runCatching {
        synchronized(lock) {
            val held = Held(
                displayName = displayName,
                uri = uri,
                mimeType = mimeType,
                askedAt = askedAt,
                isVoip = isVoip,
                notificationId = allocateNotificationId(context),
            )
            if (write(context, held)) held else null
        }
    }.onFailure { AppLogger.w(TAG, "Could not hold a recording for its answer: ${it.message}") }
        .getOrNull()

    /**
     * Returns null when the key is absent or when its stored value can't be parsed.
     */
    fun peek(context: Context, displayName: String): Held? = runCatching {
        val raw = prefs(context).getString(displayName, null) ?: return@runCatching null
        parse(displayName, raw)
    }.getOrNull()

    /**
     * Keys whose values fail to parse are silently dropped, so this list can be shorter than
     * pendingNames.
     */
    fun all(context: Context): List<Held> =
        pendingNames(context).mapNotNull { peek(context, it) }

    /**
     * Returns the removed record only once the removal has committed. It returns null when nothing
     * was stored or the commit failed.
     */
    fun release(context: Context, displayName: String): Held? = runCatching {
        synchronized(lock) {
            val held = peek(context, displayName) ?: return@runCatching null
            if (!prefs(context).commit { remove(displayName) }) return@runCatching null
            held
        }
    }.onFailure { AppLogger.w(TAG, "Could not release a held recording: ${it.message}") }
        .getOrNull()

    fun setDeleteRequested(context: Context, displayName: String, requested: Boolean): Held? =
        update(context, displayName) { it.copy(deleteRequested = requested) }

    fun setDismissed(context: Context, displayName: String): Held? =
        update(context, displayName) { it.copy(dismissed = true) }

    /**
     * Dismissed entries stay eligible here. Example: entries asked at 100 (delete requested) and
     * 200 yield the one asked at 200. On equal askedAt, the first in map iteration order wins.
     */
    fun nextToAsk(context: Context): Held? =
        all(context)
            .filterNot { it.deleteRequested }
            .minByOrNull { it.askedAt }

    fun registerListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) = prefs(context).registerOnSharedPreferenceChangeListener(listener)

    fun unregisterListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) = prefs(context).unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Includes every key in the file, even unparseable ones. Any error reading the preferences
     * gives an empty set.
     */
    fun pendingNames(context: Context): Set<String> =
        runCatching { prefs(context).all.keys.toSet() }.getOrElse { emptySet() }

    /**
     * The change runs under the lock. It returns null when no parsable record exists or when the
     * write doesn't commit.
     */
    private fun update(context: Context, displayName: String, change: (Held) -> Held): Held? =
        runCatching {
            synchronized(lock) {
                val current = peek(context, displayName) ?: return@runCatching null
                val updated = change(current)
                if (write(context, updated)) updated else null
            }
        }.onFailure { AppLogger.w(TAG, "Could not update a held recording: ${it.message}") }
            .getOrNull()

    /**
     * Passes null to the policy when no id has been stored yet. The commit result isn't checked.
     */
    private fun allocateNotificationId(context: Context): Int {
        val prefs = context.getSharedPreferences(IDS_PREFS_NAME, Context.MODE_PRIVATE)
        val last = if (prefs.contains(KEY_LAST_ID)) prefs.getInt(KEY_LAST_ID, 0) else null
        val next = AfterCallPolicy.nextNotificationId(last)
        prefs.commit { putInt(KEY_LAST_ID, next) }
        return next
    }

    /**
     * The display name is the preferences key, so it is not part of the JSON.
     */
    private fun write(context: Context, held: Held): Boolean {
        val encoded = JSONObject()
            .put(FIELD_URI, held.uri.toString())
            .put(FIELD_MIME, held.mimeType)
            .put(FIELD_ASKED_AT, held.askedAt)
            .put(FIELD_VOIP, held.isVoip)
            .put(FIELD_NOTIFICATION_ID, held.notificationId)
            .put(FIELD_DELETE_REQUESTED, held.deleteRequested)
            .put(FIELD_DISMISSED, held.dismissed)
            .toString()
        return prefs(context).commit { putString(held.displayName, encoded) }
    }

    /**
     * uri and mime are required, and a missing one throws and yields null. Other fields fall back
     * to defaults, and the notification id falls back to the same 6000 as Held's default.
     */
    private fun parse(displayName: String, raw: String): Held? = runCatching {
        val json = JSONObject(raw)
        Held(
            displayName = displayName,
            uri = Uri.parse(json.getString(FIELD_URI)),
            mimeType = json.getString(FIELD_MIME),
            askedAt = json.optLong(FIELD_ASKED_AT, 0L),
            isVoip = json.optBoolean(FIELD_VOIP, false),
            notificationId = json.optInt(FIELD_NOTIFICATION_ID, 6000),
            deleteRequested = json.optBoolean(FIELD_DELETE_REQUESTED, false),
            dismissed = json.optBoolean(FIELD_DISMISSED, false),
        )
    }.getOrNull()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A synchronous commit reports whether the write reached storage, and callers treat that as
     * success.
     */
    private inline fun SharedPreferences.commit(
        block: SharedPreferences.Editor.() -> Unit,
    ): Boolean = edit().apply(block).commit()

    private val lock = Any()

    /**
     * displayName doubles as the storage key, so two recordings with the same name share one
     * entry.
     */
    data class Held(
        val displayName: String,
        val uri: Uri,
        val mimeType: String,
        val askedAt: Long,
        val isVoip: Boolean,
        val notificationId: Int = 6000,
        val deleteRequested: Boolean = false,
        val dismissed: Boolean = false,
    )
}
