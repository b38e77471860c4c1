package com.cyremex.callvault.system.diagnostics

/**
 * Reads `dumpsys appops` output for microphone ops that are running right now, and who holds
 * each. Pure text work, so a dump from any source (the recorder's shell, a saved report) can be
 * read.
 *
 * The dump nests a package under its uid and an op under its package:
 * ```
 *   Uid 2000:
 *     Package com.android.shell:
 *       RECORD_AUDIO (allow):
 *         Access: [fg-s] 2025-03-07 09:05:01.123 (-1m2s) duration=+3s
 *         Running start at: +1m2s ago
 * ```
 * Older versions mark a running op with `duration=running` on the op's access line instead.
 */
object MicOpReport {

    /** The shell user's uid, which the recorder runs as. */
    private const val SHELL_UID = "2000"
    private const val SHELL_PACKAGE = "com.android.shell"

    /** Ops that hold the microphone. Playback and volume ops, also named AUDIO, do not. */
    private val MIC_OPS = Regex("""^(RECORD_AUDIO\w*|PHONE_CALL_MICROPHONE|RECEIVE_\w*_TRIGGER_AUDIO)$""")

    private val UID_LINE = Regex("""^Uid (\S+):$""")
    private val PACKAGE_LINE = Regex("""^Package (\S+):$""")
    /** An op heading: its name, then " (mode…):" or ":" (or "mode=" on the same line). */
    private val OP_LINE = Regex("""^([A-Z][A-Z0-9_]+)(?:\s*\(|:|\s+mode=)""")
    private val RUNNING_START = Regex("""Running start at:\s*(.*)$""")
    private val OLD_TIME = Regex("""time=([^;\s]+)""")

    /**
     * One running mic op.
     *
     * @property uid the holder's uid as the dump prints it ("2000", "u0a123").
     * @property packageName the holding package, when the dump names one.
     * @property startedAt when it started, as the dump prints it ("?" when it does not say).
     */
    data class Op(
        val uid: String,
        val packageName: String?,
        val op: String,
        val startedAt: String,
    ) {
        /** Held by the shell user, as the recorder's own capture is. */
        val isShell: Boolean get() = uid == SHELL_UID || packageName == SHELL_PACKAGE
    }

    /** The running mic ops in [appopsDump], in dump order, each listed once. */
    fun heldMicOps(appopsDump: String): List<Op> {
        val held = LinkedHashSet<Op>()
        var uid: String? = null
        var pkg: String? = null
        var op: String? = null
        for (raw in appopsDump.lineSequence()) {
            val line = raw.trim()
            val uidMatch = UID_LINE.find(line)
            val pkgMatch = PACKAGE_LINE.find(line)
            val opMatch = OP_LINE.find(line)
            when {
                uidMatch != null -> { uid = uidMatch.groupValues[1]; pkg = null; op = null }
                pkgMatch != null -> { pkg = pkgMatch.groupValues[1]; op = null }
                // Any other op heading ends the mic op before it.
                opMatch != null -> op = opMatch.groupValues[1].takeIf { MIC_OPS.matches(it) }
            }
            val current = op ?: continue
            val holder = uid ?: continue
            val running = RUNNING_START.find(line)
            val started = when {
                running != null -> running.groupValues[1].trim()
                line.contains("duration=running") -> OLD_TIME.find(line)?.groupValues?.get(1) ?: "?"
                else -> continue
            }
            held += Op(holder, pkg, current, started.ifEmpty { "?" })
        }
        return held.toList()
    }
}
