/*
 * Checks that OneTimeFunction0 and OneTimeFunction1, each bound to a version from a
 * VersionManagerOnlyLastValid, throw FunctionWasConsumedException once used, once a newer version
 * exists, or once discarded.
 */
package com.ixvaza.cps.utils.function

import com.ixvaza.cps.utils.general.versionmanager.VersionManagerOnlyLastValid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OneTimeFunctionTest {

    @Test
    fun refusesSecondCallAndCallsAfterTheVersionMovedOn() {
        val versions = VersionManagerOnlyLastValid()
        val once = OneTimeFunction0(versions.newVersion()) { 42 }
        assertEquals(42, once())
        assertThrows(FunctionWasConsumedException::class.java) { once() }

        val stale = OneTimeFunction1(versions.newVersion()) { x: Int -> x }
        // Taking a newer version makes the earlier one stale, so stale refuses even its first
        // call.
        versions.newVersion()
        assertThrows(FunctionWasConsumedException::class.java) { stale(1) }

        val discarded = OneTimeFunction0(versions.newVersion()) { 1 }
        discarded.discardFunction()
        assertThrows(FunctionWasConsumedException::class.java) { discarded() }
    }
}
