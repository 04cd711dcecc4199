/*
 * Groups time logging in a fixed order: a TimeLog through withLowerChild, then a SendTimeCallLog
 * through withChild, which logs the call and nests a TimeValueLog, so the time string appears
 * twice.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SendTimeLog(
    private val time: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logTimeGroup(element)

    private fun logTimeGroup(element: LogElement) {
        element.withLowerChild(time = time)
        element.withChild(time = time)
    }

    private fun LogElement.withLowerChild(time: String) = withLowerChild(TimeLog(time))
    private fun LogElement.withChild(time: String) = withChild(SendTimeCallLog(time))
}
