/*
 * Checks ExponentialBackoff. start calls the block again and again, with gaps that double from the
 * first constructor value, and returns once complete() is called inside the block. It throws
 * TimeoutException when the time set by the second value runs out first.
 */
package com.ixvaza.cps.utils.time

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeoutException

class ExponentialBackoffTest {

    @Test
    fun retriesWithDoublingDelaysUntilCompleted() = runBlocking {
        val backoff = ExponentialBackoff(50L, 10_000L)
        val start = System.nanoTime()
        val attempts = ArrayList<Long>()
        backoff.start {
            attempts.add((System.nanoTime() - start) / 1_000_000)
            if (attempts.size == 3) backoff.complete()
        }
        assertEquals(3, attempts.size)
        // Only lower bounds are checked, because scheduling can delay an attempt but cannot make
        // it early.
        assertTrue("first after the start delay: $attempts", attempts[0] >= 50)
        assertTrue("then 100 ms: $attempts", attempts[1] - attempts[0] >= 100)
        assertTrue("then 200 ms: $attempts", attempts[2] - attempts[1] >= 200)
    }

    @Test
    fun throwsTimeoutWhenNeverCompleted() {
        var attempts = 0
        // Attempts at 10, 30 and 70 ms; the timeout ends the wait at 100 ms.
        assertThrows(TimeoutException::class.java) {
            runBlocking { ExponentialBackoff(10L, 100L).start { attempts++ } }
        }
        assertEquals(3, attempts)
    }
}
