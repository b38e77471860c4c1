package com.cyremex.callvault.system.diagnostics

import java.util.Locale

/**
 * Joins the bug report and the optional system report into the one text file that "Save
 * report" writes, and suggests that file's name.
 */
object ReportBundle {

    /** Heads the system report's part of the bundle. */
    const val SYSTEM_REPORT_HEADER = "===== System report ====="

    /**
     * [bugReport] as is, followed by [systemReport] under its own header when there is one. A
     * blank system report adds nothing.
     */
    fun combine(bugReport: String, systemReport: String?): String =
        if (systemReport.isNullOrBlank()) {
            bugReport
        } else {
            bugReport.trimEnd('\n') + "\n\n" + SYSTEM_REPORT_HEADER + "\n\n" + systemReport
        }

    /** For example 2025, 3, 7, 9, 5 gives "CallVault-report-2025-03-07-0905.txt". */
    fun suggestedFileName(year: Int, month: Int, day: Int, hour: Int, minute: Int): String =
        String.format(Locale.US, "CallVault-report-%04d-%02d-%02d-%02d%02d.txt", year, month, day, hour, minute)
}
