package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/** How long to wait between checks for the transcripts database to appear. */
private const val WAIT_FOR_DATABASE_MS = 2_000L

/**
 * Emits the flow built by [query] over the transcripts database once it exists,
 * emitting [empty] while waiting for it to appear.
 */
fun <T> onceTranscriptsExist(
    context: Context,
    empty: T,
    query: (TranscriptDatabase) -> Flow<T>,
): Flow<T> = onceExists(
    exists = { TranscriptDatabase.exists(context) },
    empty = empty,
    open = { query(TranscriptDatabase.get(context)) },
)

/**
 * The same as [onceTranscriptsExist] for this context. The JVM name keeps it apart from the
 * three-argument form, which compiles to the same signature.
 */
@JvmName("onceTranscriptsExistFor")
fun <T> Context.onceTranscriptsExist(
    empty: T,
    query: (TranscriptDatabase) -> Flow<T>,
): Flow<T> = onceTranscriptsExist(this, empty, query)

/**
 * Database-agnostic core of [onceTranscriptsExist]: [exists] answers whether
 * the database is there yet and [open] builds the flow once it is. Until then
 * [empty] is emitted and [exists] is polled every [pollMs] milliseconds.
 */
internal fun <T> onceExists(
    exists: () -> Boolean,
    empty: T,
    open: () -> Flow<T>,
    pollMs: Long = WAIT_FOR_DATABASE_MS,
): Flow<T> {
    // Resolve synchronously once here (not inside the `flow` builder, which
    // would defer it to the first collect).
    if (exists()) return open()
    // The flow is cold, so every collection on this path emits empty first, even if the database
    // has appeared since.
    return flow {
        emit(empty)
        // Checked before the first delay, so a database that appeared meanwhile opens at once;
        // delay is cancellable, so cancelling collection stops polling.
        while (!exists()) delay(pollMs)
        // open runs only after exists has returned true.
        emitAll(open())
    }
}
