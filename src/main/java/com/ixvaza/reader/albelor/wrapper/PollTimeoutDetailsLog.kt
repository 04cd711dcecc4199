/*
 * Writes the poll timeout value as a single labelled entry in the given LogElement.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class PollTimeoutDetailsLog(
    private val timeout: Int
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement) = elem.run {
        log("Timeout:", timeout)
    }
}
