/*
 * Records the doPollCard call and attaches its timeout as a lower child through
 * PollTimeoutDetailsLog.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class PollCardCallLog(
    private val timeout: Int
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement): Unit = elem.run {
        log("Calling MPOSService.doPollCard")
        withLowerChild(PollTimeoutDetailsLog(timeout))
    }
}
