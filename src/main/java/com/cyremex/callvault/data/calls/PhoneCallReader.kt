package com.cyremex.callvault.data.calls

import android.content.Context
import android.provider.CallLog
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger

/**
 * Reads the device's call log (CallLog). One row = one call.
 *
 * Reads date, duration, type, number and cached name, plus the phone account columns
 * (`subscription_component_name`, `subscription_id`), which are passed on as they are;
 * blank values become null.
 *
 * `READ_CALL_LOG` is checked before the query; its absence is not an error
 * (empty list).
 */
object PhoneCallReader {

    private const val TAG = "CV:PhoneCallReader"
    private const val DEFAULT_LIMIT = 1000

    /**
     * Returns calls after [since] (timestamp > [since]), newest first, at most [limit].
     * Any failure of the call-log provider is logged and yields an empty list.
     */
    fun since(context: Context, since: Long, limit: Int = DEFAULT_LIMIT): List<PhoneCall> {
        // Without READ_CALL_LOG this returns an empty list before the provider is queried, so
        // callers see the same result as an empty history.
        if (!PermissionChecks.hasCallLogPermission(context)) return emptyList()  // no permission = empty
        return runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls.DATE} > ?",                // > since - the interval boundary
                arrayOf(since.toString()),
                "${CallLog.Calls.DATE} DESC",               // newest first
            )?.use { cursor ->
                buildList {
                    // the limit is a safety net for a very long history
                    while (cursor.moveToNext() && size < limit) {
                        // The size check runs after moveToNext, so a limit of 0 or below yields an
                        // empty list.
                        add(
                            PhoneCall(
                                startedAt = cursor.getLong(0),
                                durationSeconds = cursor.getLong(1),
                                kind = kindOf(cursor.getInt(2)),
                                number = cursor.getString(3)?.takeIf { it.isNotBlank() },
                                cachedName = cursor.getString(4)?.takeIf { it.isNotBlank() },
                                accountComponent = cursor.getString(5)?.takeIf { it.isNotBlank() },
                                accountId = cursor.getString(6)?.takeIf { it.isNotBlank() },
                            ),
                        )
                    }
                }
            }.orEmpty()  // query -> null = an empty list
        }.getOrElse {
            // Only the message is logged. Any exception from the provider, including
            // SecurityException, ends here as an empty list.
            AppLogger.w(TAG, "Call log unreadable: ${it.message}")
            emptyList()
        }
    }

    /** CallLog.Calls.TYPE_* -> CallKind. Exhaustive mapping: unknown goes to OTHER. */
    internal fun kindOf(type: Int): CallKind = when (type) {
        // Calls answered on another device still count as incoming.
        CallLog.Calls.INCOMING_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> CallKind.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallKind.OUTGOING
        CallLog.Calls.MISSED_TYPE -> CallKind.MISSED
        // Blocked calls are reported as rejected, so the two can't be told apart downstream.
        CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> CallKind.REJECTED
        else -> CallKind.OTHER
    }

    /**
     * Rows are read by column index, so this order must match the cursor.getXxx(0..6) calls below.
     * Reordering this array breaks those reads.
     */
    private val PROJECTION: Array<String> = arrayOf(
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
        CallLog.Calls.NUMBER,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
        CallLog.Calls.PHONE_ACCOUNT_ID,
    )
}
