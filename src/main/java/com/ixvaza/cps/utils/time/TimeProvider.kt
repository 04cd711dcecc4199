/*
 * Source of the current time in milliseconds, behind a replaceable interface.
 */
package com.ixvaza.cps.utils.time

interface TimeProvider {
    fun currentTimeInMs(): Long
}
