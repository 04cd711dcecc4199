/*
 * Logs the time as a label plus value pair through log; SendTimeCallLog nests it beneath its call
 * line.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class TimeValueLog(
    private val time: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logTimeValue(element)

    private fun logTimeValue(element: LogElement) {
        element.log("Time:", time)
    }
}
