/*
 * Records a call to QPOSService.sendTime: the fixed call line first, then a TimeValueLog for the
 * same time string attached through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SendTimeCallLog(
    private val time: String,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logSendTime(element)

    private fun logSendTime(element: LogElement) {
        element.log("Calling QPOSService.sendTime")
        element.withLowerChild(time = time)
    }

    private fun LogElement.withLowerChild(time: String) = withLowerChild(TimeValueLog(time))
}
