/*
 * Logs the time string as one interpolated "Time: " line; SendTimeLog attaches it through
 * withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TimeLog(
    private val time: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logTime(element)
    }

    private fun logTime(element: LogElement) =
        element.log("Time: $time")
}
