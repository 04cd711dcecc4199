package com.ixvaza.cps.utils.function

import com.ixvaza.cps.utils.general.versionmanager.Version

/**
 * A function that may run once, and only while its version is valid.
 */
abstract class OneTimeFunction<T>(private val version: Version) {

    private var consumed = false

    /** Throws FunctionWasConsumedException when already run, discarded or out of version. */
    @Synchronized
    protected fun runOnce(fn: () -> T): T {
        if (consumed || !version.isValid()) throw FunctionWasConsumedException()
        consumed = true
        return fn()
    }

    @Synchronized
    fun discardFunction() {
        consumed = true
    }
}
