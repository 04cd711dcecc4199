/*
 * Adapts a one-argument function to OneTimeFunction by routing each call through runOnce.
 */
package com.ixvaza.cps.utils.function

import com.ixvaza.cps.utils.general.versionmanager.Version

class OneTimeFunction1<In1, T>(version: Version, private val fn: (In1) -> T): OneTimeFunction<T>(version) {

    operator fun invoke(input: In1): T = runOnce({ fn(input) })
}
