package com.cyremex.callvault.system.health

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ApplicationStartInfo
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The OS keeps a record of how its processes die and start. Two families
 * of events end up here:
 *
 *  1. Exits ([ApplicationExitInfo]): force-stop, crash, ANR, OOM, freezer
 *     and so on.
 *  2. Starts ([ApplicationStartInfo], API 35+): why each process launch
 *     happened, and one flag exits lack: [AppStart.afterForceStop] - this
 *     launch followed a force-stop.
 *
 * Start history is only trusted for the current boot; starts from
 * earlier boots are dropped by [currentBootStarts].
 */
object AppStopHistory {

    /**
     * Most records asked of the OS per query, used for both exits and starts.
     */
    private const val HISTORY = 16
    private const val DESCRIPTION_MAX = 120

    /**
     * A start placed on the wall clock; afterForceStop is copied unchanged from the OS record.
     */
    data class AppStart(
        val atWallMillis: Long,
        val afterForceStop: Boolean,
    )

    /**
     * A start event as the OS reports it: its position in time since
     * boot, paired with the force-stop flag.
     */
    data class RawStart(val sinceBootMillis: Long, val afterForceStop: Boolean)

    /**
     * Whether the first recorded start after [callAtMillis] followed a
     * force-stop, i.e. the app was force-stopped at some point after the
     * call. False when no later start is known.
     */
    fun wasForceStoppedDuring(starts: List<AppStart>, callAtMillis: Long): Boolean =
        starts.filter { it.atWallMillis > callAtMillis }
            .minByOrNull { it.atWallMillis }
            ?.afterForceStop == true

    /**
     * Same as above, reading this boot's starts from the OS. False if the
     * history can't be read.
     */
    fun wasForceStoppedDuring(context: Context, callAtMillis: Long): Boolean =
        runCatching { wasForceStoppedDuring(starts(context), callAtMillis) }.getOrDefault(false)

    /**
     * Keeps the leading starts in [raw] that belong to the current boot and
     * converts their since-boot times to wall-clock times.
     *
     * @param nowSinceBootMillis elapsedRealtime now, the epoch of [raw]'s
     *   timestamps.
     * @param nowWallMillis the matching system clock, to answer in wall time.
     */
    fun currentBootStarts(
        raw: List<RawStart>,
        nowSinceBootMillis: Long,
        nowWallMillis: Long,
    ): List<AppStart> {
        // Stop at the first start that lies after now, or that jumps more
        // than SAME_BOOT_REORDER_MILLIS past the latest start kept so far:
        // from there on the entries come from an earlier boot.
        val kept = buildList<RawStart> {
            for (r in raw) {
                if (r.sinceBootMillis > nowSinceBootMillis) break
                // Null on the first entry, so the first start is kept unless it lies after now.
                val worst = maxOfOrNull { it.sinceBootMillis }
                // Example: kept so far 400_000 and 300_000, next 470_000 exceeds 400_000 + 60_000
                // = 460_000, so scanning stops.
                if (worst != null && r.sinceBootMillis > worst + SAME_BOOT_REORDER_MILLIS) break
                add(r)
            }
        }
        // Example: now 500_000 since boot, wall 1_000_000_000; a start at 400_000 maps to
        // 999_900_000.
        return kept.map { r ->
            AppStart(
                atWallMillis = nowWallMillis - (nowSinceBootMillis - r.sinceBootMillis),
                afterForceStop = r.afterForceStop,
            )
        }
    }

    /**
     * How far a start may lie after the latest one kept and still count as
     * the same boot.
     */
    private const val SAME_BOOT_REORDER_MILLIS = 60_000L

    /**
     * This boot's launches of the app, with the force-stop flag on those
     * that came right after a stop. Empty below Android 15, where start
     * history does not exist.
     */
    private fun starts(context: Context): List<AppStart> {
        if (Build.VERSION.SDK_INT < 35) return emptyList()
        // No ActivityManager means no history, not an error.
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        val raw = am.getHistoricalProcessStartReasons(HISTORY)
            .filter { it.processName == context.packageName }
            .mapNotNull { s ->
                s.sinceBootMillis()?.let { RawStart(sinceBootMillis = it, afterForceStop = s.wasForceStopped()) }
            }
        // Both clocks are read at the same moment so the offset between them anchors the
        // conversion.
        return currentBootStarts(raw, SystemClock.elapsedRealtime(), System.currentTimeMillis())
    }

    private fun ApplicationStartInfo.sinceBootMillis(): Long? {
        // ApplicationStartInfo members exist only from API 35, so the function guards itself even
        // though callers check too.
        if (Build.VERSION.SDK_INT < 35) return null
        // Earliest startup timestamp of the launch, nanoseconds to milliseconds.
        return startupTimestamps.values.minOrNull()?.let { it / 1_000_000 }
    }

    /**
     * Recent exits of this package's processes and, on Android 15+,
     * recent starts, one line each, for diagnostics.
     */
    fun reportLines(context: Context): List<String> = try {
        val am = context.getSystemService(ActivityManager::class.java) ?: return listOf("unavailable")
        // Locale.US keeps the digits ASCII; the device time zone applies.
        val timestamps = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Pid 0 asks for exits of every process of the package.
        val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, HISTORY)
            .map { e ->
                val desc = e.description?.let { " \"${it.take(DESCRIPTION_MAX)}\"" }.orEmpty()
                "exit  ${timestamps.format(Date(e.timestamp))} ${e.processName} ${exitReasonName(e.reason)} importance=${e.importance}$desc"
            }
        val starts = if (Build.VERSION.SDK_INT >= 35) {
            // The lines pair positionally with the current-boot prefix;
            // starts past it are from an earlier boot.
            val fetched = am.getHistoricalProcessStartReasons(HISTORY)
            // A start with no timestamps becomes Long.MAX_VALUE, which is past now, so the prefix
            // ends there and it and every later line print as "earlier boot".
            val pairs = fetched.map { s ->
                RawStart(sinceBootMillis = s.sinceBootMillis() ?: Long.MAX_VALUE, afterForceStop = s.wasForceStopped())
            }
            val filtered = currentBootStarts(pairs, SystemClock.elapsedRealtime(), System.currentTimeMillis())
            // Pairing by index holds because currentBootStarts returns a prefix of pairs in the
            // same order, one output per kept entry.
            fetched.mapIndexed { i, s ->
                val t = filtered.getOrNull(i)?.atWallMillis?.let { timestamps.format(Date(it)) } ?: "earlier boot"
                val flag = if (s.wasForceStopped()) " AFTER FORCE-STOP" else ""
                "start $t ${s.processName} ${startReasonName(s.reason)}$flag"
            }
        } else {
            listOf("starts: needs Android 15")
        }
        // The placeholder appears only when there are no exits; start lines always follow.
        exits.ifEmpty { listOf("no exits recorded") } + starts
    } catch (e: Throwable) {
        // Any failure, including a refused history read, becomes one line instead of an exception.
        listOf("unavailable: ${e.javaClass.simpleName}")
    }

    /**
     * Codes not listed print as "reason N" so newer OS values still show.
     */
    fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        else -> "reason $reason"
    }

    fun startReasonName(reason: Int): String = when (reason) {
        ApplicationStartInfo.START_REASON_ALARM -> "ALARM"
        ApplicationStartInfo.START_REASON_BACKUP -> "BACKUP"
        ApplicationStartInfo.START_REASON_BOOT_COMPLETE -> "BOOT_COMPLETE"
        ApplicationStartInfo.START_REASON_BROADCAST -> "BROADCAST"
        ApplicationStartInfo.START_REASON_CONTENT_PROVIDER -> "CONTENT_PROVIDER"
        ApplicationStartInfo.START_REASON_JOB -> "JOB"
        ApplicationStartInfo.START_REASON_LAUNCHER -> "LAUNCHER"
        ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS -> "LAUNCHER_RECENTS"
        ApplicationStartInfo.START_REASON_OTHER -> "OTHER"
        ApplicationStartInfo.START_REASON_PUSH -> "PUSH"
        ApplicationStartInfo.START_REASON_SERVICE -> "SERVICE"
        ApplicationStartInfo.START_REASON_START_ACTIVITY -> "START_ACTIVITY"
        else -> "reason $reason"
    }
}
