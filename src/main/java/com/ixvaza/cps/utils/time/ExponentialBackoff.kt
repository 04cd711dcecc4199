package com.ixvaza.cps.utils.time

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeoutException

/**
 * Waits initialDelayMs, runs the block, and keeps retrying it after delays that double each time
 * until complete() is called. When timeoutMs has passed without completion, start throws
 * TimeoutException.
 */
class ExponentialBackoff(private val initialDelayMs: Long, private val timeoutMs: Long) {

    private val completed = CompletableDeferred<Unit>()

    suspend fun start(block: suspend () -> Unit) {
        var waited = 0L
        var nextDelay = initialDelayMs
        while (true) {
            val wait = minOf(nextDelay, timeoutMs - waited)
            if (withTimeoutOrNull(wait) { completed.await() } != null) return
            waited += wait
            if (waited >= timeoutMs) throw TimeoutException("Not completed after $timeoutMs ms")
            block()
            nextDelay *= 2
        }
    }

    /** May be called from any thread; start returns as soon as it is waiting. */
    fun complete() {
        completed.complete(Unit)
    }
}
