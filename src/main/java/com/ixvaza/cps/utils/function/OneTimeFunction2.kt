/*
 * Adapts a two-argument function to OneTimeFunction by routing each call, with both arguments,
 * through runOnce.
 */
package com.ixvaza.cps.utils.function

import com.ixvaza.cps.utils.general.versionmanager.Version

class OneTimeFunction2<In1, In2, T>(version: Version, private val fn: (In1, In2) -> T): OneTimeFunction<T>(version) {

    operator fun invoke(in1: In1, in2: In2): T = runOnce({ fn(in1, in2) })
}
