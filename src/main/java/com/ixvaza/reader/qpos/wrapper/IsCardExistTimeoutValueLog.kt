/*
 * Logs the timeout with the label and the Int passed as separate arguments to log instead of one
 * formatted string.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class IsCardExistTimeoutValueLog(
    val timeout: Int
) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logIsCardExistTimeoutValue()
    }

    private fun LogElement.logIsCardExistTimeoutValue() {
        log("Timeout:", timeout)
    }
}
