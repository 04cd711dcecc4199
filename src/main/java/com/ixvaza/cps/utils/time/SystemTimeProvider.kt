/*
 * TimeProvider on the wall clock: milliseconds since the Unix epoch.
 */
package com.ixvaza.cps.utils.time

class SystemTimeProvider : TimeProvider {
    override fun currentTimeInMs(): Long = System.currentTimeMillis()
}
