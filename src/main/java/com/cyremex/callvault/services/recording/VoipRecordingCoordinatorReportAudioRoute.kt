package com.cyremex.callvault.services.recording

import android.content.Context
import android.media.AudioManager

import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.utils.AppLogger

import kotlinx.coroutines.delay

private const val LOG = "CV:VoipRec"

/**
 * Routing diagnostic for an app-call recording. Logs the audio route and the VoIP app's version at the start, then
 * ~5 seconds in — only if we're still recording — the route again plus the recorder service's diagnostic dumps of
 * the output threads and the VoIP policy, players and tracks.
 *
 * Failures are only logged; the report never affects the recording.
 */
internal suspend fun reportAudioRoute(context: Context, callPackage: String?) {
    // Each half has its own try, so a failure in the start report does not stop the 5-second
    // report from running.
    try {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Version of the VoIP app, so each routing log says which build it came from; null when it can't be read.
        val versionName = callPackage?.let { pkg ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0).versionName }.getOrNull()
        }
        AppLogger.i(LOG,
            "App-call route at start: ${VoipRecordingCoordinator.describeRoute(am)} app=$callPackage/$versionName")
    } catch (t: Throwable) { AppLogger.d(LOG, "route report failed: ${t.message}") }

    delay(5000)

    // The call may end during the 5-second wait, so the second report is skipped once recording
    // has stopped rather than describing a route that no longer belongs to a recording.
    if (!VoipRecordingCoordinator.recording) return
    try {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        AppLogger.i(LOG, "App-call route at 5s: ${VoipRecordingCoordinator.describeRoute(am)}")
        // Output threads from the recorder service's audio_latency dump, non-empty lines joined into one log line.
        val latency = RecorderConnection.service
            ?.diagnosticDump("audio_latency", null)
            ?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString(" | ")
        AppLogger.i(LOG, "App-call output threads: ${latency ?: "(unavailable)"}")
        // Each VoIP section is logged in chunks of 25 lines to keep single log entries readable.
        listOf("voip_policy", "voip_players", "voip_tracks").forEach { section ->
            val lines = RecorderConnection.service
                ?.diagnosticDump(section, null)
                ?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: emptyList()
            // chunked() of an empty list yields no chunks, so without this line a missing or empty
            // section would log nothing at all.
            if (lines.isEmpty()) AppLogger.i(LOG, "App-call $section: (unavailable)")
            // Example: 60 non-empty lines are logged as parts [1], [2] and [3], holding 25, 25 and
            // 10 lines.
            lines.chunked(25).forEachIndexed { part, chunk ->
                AppLogger.i(LOG, "App-call $section [${part + 1}]: ${chunk.joinToString(" | ")}")
            }
        }
    } catch (t: Throwable) { AppLogger.d(LOG, "route report failed: ${t.message}") }
}
