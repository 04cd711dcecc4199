/*
 * No-argument OneTimeFunction: the first invoke runs fn, and later calls throw
 * FunctionWasConsumedException.
 */
package com.ixvaza.cps.utils.function

import com.ixvaza.cps.utils.general.versionmanager.Version

class OneTimeFunction0<T>(version: Version, private val fn: () -> T): OneTimeFunction<T>(version) {

    operator fun invoke(): T = runOnce(fn)
}
