package com.cyremex.callvault.transcription.model

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * The process-wide switchboard between model writers. ONE mutex per
 * model file: a second writer for the same model blocks here until the
 * first is done with the file.
 */
object ModelWriters {

    /**
     * Keyed by fileName, not id. Entries are never removed, and racing first callers end up
     * sharing the one stored Mutex.
     */
    private val writers = ConcurrentHashMap<String, Mutex>()

    /** The lock for [model]'s file — created on first asking. */
    fun forModel(model: DownloadableModel): Mutex =
        writers.getOrPut(model.fileName) { Mutex() }
}
