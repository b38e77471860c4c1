package com.cyremex.callvault.server

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Runs one shared operation for every caller that asks while it is live.
 *
 * Simultaneous callers share the running operation instead of racing; once it finishes, the next
 * caller starts a fresh one.
 */
internal class SingleFlight<T> {
    private var current: CompletableFuture<T>? = null

    /**
     * onJoin runs only for callers that share a live run, outside the lock and before they block.
     */
    fun run(onJoin: () -> Unit = {}, block: () -> T): T {
        val join: CompletableFuture<T>?
        val launch: CompletableFuture<T>?
        synchronized(this) {
            val existing = current
            if (existing != null) {
                join = existing
                launch = null
            } else {
                val fresh = CompletableFuture<T>()
                current = fresh
                join = null
                launch = fresh
            }
        }

        join?.let {
            onJoin()
            try {
                return it.get()
            } catch (error: ExecutionException) {
                // Joiners rethrow the launcher's own exception, unwrapped, so every caller sees
                // the same error.
                throw error.cause ?: error
            }
        }

        val future = checkNotNull(launch)
        try {
            val result = block()
            future.complete(result)
            // Cleared after completion, so a caller arriving in between joins the finished future
            // and gets its result instead of starting another run.
            synchronized(this) { current = null }
            return result
        } catch (error: Throwable) {
            try {
                future.completeExceptionally(error)
                throw error
            } finally {
                synchronized(this) { current = null }
            }
        }
    }
}
