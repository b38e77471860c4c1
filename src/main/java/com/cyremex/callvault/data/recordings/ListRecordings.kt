package com.cyremex.callvault.data.recordings

import android.content.Context
import android.os.SystemClock
import com.cyremex.callvault.data.recordings.RecordingsRepository.RecordingItem
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.LibraryLabels
import com.cyremex.callvault.system.diagnostics.CallEndLog
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.utils.AppLogger
import com.cyremex.callvault.utils.VoicemailLabel
import kotlin.coroutines.cancellation.CancellationException

/**
 * The body of [RecordingsRepository.listRecordings]. The durable catalog is the
 * source of truth, and each row is enriched as follows:
 *
 *  - Duration: ONE batched [CallDurationLookup.matchesFor] for all rows, then the
 *    catalog's cached value, then a single decoder probe whose result is stored
 *    back into the catalog.
 *  - Direction: [RecordingsRepository.isCarrierCallWithoutDirection] keys a
 *    carrier-style name to INCOMING/OUTGOING from the matched call-log row;
 *    rows that already carry a direction are untouched.
 *  - Names: number resolution (contacts -> [VoicemailLabel.labelOrNull]);
 *    contacts lookups gated by READ_CONTACTS; results cached per number.
 *
 * Any failure other than cancellation is logged and yields an empty list.
 */
internal suspend fun RecordingsRepository.listRecordings(context: Context): List<RecordingItem> {
    return try {
        // Import runs only into an empty catalog and comes before the stale-row sweep, so freshly
        // imported rows are swept as well.
        RecordingCatalog.importIfEmpty(context) { importRecordings(context) }
        RecordingCatalog.removeStaleSidecarRows(context)

        val items = RecordingCatalog.all(context).mapNotNull(::toItem)
        val contactsAllowed = PermissionChecks.hasContactsPermission(context)
        val nameCache = HashMap<String, String>()
        // Collect every startedAt ONCE, then look up ALL duration matches in ONE
        // batched call instead of one lookup per recording.
        val startedTimes = items.mapNotNull { it.startedAtMillis }
        // Rows without startedAtMillis are left out, so they never get a call-log match.
        val durationsByStart = CallDurationLookup.matchesFor(context, startedTimes)
        // Names of merged part files; a failed read counts as "none".
        val mergedNames = runCatching {
            RecordingDatabase.get(context).mergePartDao().allMergedNames().toSet()
        }.getOrDefault(emptySet())
        var probedDurations = 0
        // Times the enrichment and labeling pass only; import and the catalog read are not
        // included.
        val scanStartNanos = System.nanoTime()
        val resolved = items.map { item ->
            val callLogMatch = item.startedAtMillis?.let(durationsByStart::get)
            // A recording whose name is in the merged-part set never takes its
            // duration from the call log.
            val durationFromLog = if (!mergedNames.contains(item.displayName) && callLogMatch != null) {
                callLogMatch.durationSeconds
            } else {
                null
            }
            // Otherwise fall back to the cached duration, then probe the file once
            // and store the result in the catalog.
            val resolvedDuration =
                durationFromLog
                    ?: item.durationSeconds
                    ?: item.localUri
                        ?.let {
                            // Counts every probe attempted, including ones that return no usable
                            // duration.
                            probedDurations++
                            val probeBeforeRealtime = SystemClock.elapsedRealtime()
                            val durationMillis = runCatching { AudioDecoder.durationMs(context, it) }.getOrDefault(0L)
                            CallEndLog.slowRowProbe(
                                item.displayName,
                                item.sizeBytes,
                                SystemClock.elapsedRealtime() - probeBeforeRealtime,
                                durationMillis,
                            )?.let { line -> CallEndLog.record(context, line) }
                            // Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2. A
                            // non-positive probe result yields null, so nothing is stored in the
                            // catalog.
                            if (durationMillis > 0L) (durationMillis + 500L) / 1000L else null
                        }
                        ?.also { RecordingCatalog.setDuration(context, item.displayName, it) }
            // A row whose duration can't be resolved is kept as it is, with a null duration.
            var result = resolvedDuration?.let { item.copy(durationSeconds = it) } ?: item
            // Direction: taken from the call-log row ONLY for files with an opaque
            // carrier name (the filename carries no direction). Rows with their own
            // direction keep it.
            if (result.direction == null && callLogMatch != null &&
                RecordingsRepository.isCarrierCallWithoutDirection(result.displayName)
            ) {
                result = result.copy(
                    direction = if (callLogMatch.isIncoming) RecordingDirection.INCOMING else RecordingDirection.OUTGOING,
                )
            }
            // A blank number falls back to contactName, but only when that name looks like a phone
            // number.
            val number = result.number?.takeIf { it.isNotBlank() }
                ?: result.contactName?.takeIf(RecordingsRepository::looksLikePhoneNumber)
            val resolvedName = number?.let { phoneNumber ->
                nameCache.getOrPut(phoneNumber) {
                    (if (contactsAllowed) RecordingsRepository.lookupContactName(context, phoneNumber) else null)
                        ?: VoicemailLabel.labelOrNull(context, phoneNumber)
                        ?: ""
                }
                    .takeIf(String::isNotEmpty)
            }
            if (resolvedName != null) {
                result = result.copy(contactName = resolvedName)
            }
            result
        }
        val labeled = RecordingsRepository.withSimLabels(context, resolved)
        val scanMillis = (System.nanoTime() - scanStartNanos) / 1_000_000L
        AppLogger.i("CV:RecordingsRepo", "Listed ${labeled.size} recordings in ${scanMillis}ms ($probedDurations duration probe(s))")
        // The labels the transcript notices and Home's transcript sections name each call by.
        LibraryLabels.refresh(context, labeled)
        labeled
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        AppLogger.w("CV:RecordingsRepo", "Failed to list recordings: ${e.message}")
        emptyList()
    }
}
