package com.cyremex.callvault.data.transcripts

import androidx.work.WorkInfo
import com.cyremex.callvault.summary.SummaryScheduler

object SummariesPage {

    data class Job(
        val displayName: String,
        val state: WorkInfo.State,
        val percent: Int = 0,
    )

    data class Working(val displayName: String, val percent: Int)

    /**
     * [ready] carries every summarised display name, including ones that have no job rows
     * (and so appear in no other field). A name's job rows are read as a GROUP rather than
     * folded one by one in arrival order: a finished run and a fresh failure can both be in
     * the same group.
     */
    data class Groups(
        val working: List<Working>,
        val failed: List<String>,
        val ready: List<String>,
    ) {
        val isEmpty: Boolean
            get() = working.isEmpty() && failed.isEmpty() && ready.isEmpty()

        fun selectableNames(): Set<String> = ready.toSet()

        /**
         * Keeps only the ready names found in names, in their existing order. Working and failed
         * always come back empty.
         */
        fun matching(names: Set<String>): Groups =
            Groups(
                working = emptyList(),
                failed = emptyList(),
                ready = ready.filter(names::contains),
            )
    }

    fun jobsOf(infos: List<WorkInfo>): List<Job> =
        infos.mapNotNull { info ->
            val name = info.tags.firstNotNullOfOrNull(SummaryScheduler::displayNameOfTag)
                ?: return@mapNotNull null
            Job(
                displayName = name,
                state = info.state,
                percent = SummaryScheduler.percentOf(info.progress) ?: 0,
            )
        }

    fun group(summarised: List<String>, jobs: List<Job>): Groups {
        val finished = summarised.toSet()
        val working = mutableListOf<Working>()
        val failed = mutableListOf<String>()
        jobs.groupBy { it.displayName }.forEach { (name, runs) ->
            val interesting = interesting(runs) ?: return@forEach
            if (!interesting.state.isFinished) {
                working.add(Working(name, interesting.percent))
            } else if (interesting.state == WorkInfo.State.FAILED && name !in finished) {
                failed.add(name)
            }
        }
        return Groups(
            working = working,
            failed = failed,
            ready = summarised,
        )
    }

    /**
     * Of one name's job rows, the one worth showing: the first unfinished run if there is one,
     * otherwise the last run, or null when there are no runs.
     */
    private fun interesting(runs: List<Job>): Job? =
        runs.firstOrNull { !it.state.isFinished } ?: runs.lastOrNull()
}
