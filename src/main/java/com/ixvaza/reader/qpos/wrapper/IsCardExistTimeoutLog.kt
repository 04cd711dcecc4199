/*
 * Writes the timeout as a single interpolated string, unlike IsCardExistTimeoutValueLog, which
 * passes it as a separate log argument.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class IsCardExistTimeoutLog(val timeout: Int) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logIsCardExistTimeout()
    }

    private fun LogElement.logIsCardExistTimeout() {
        log("Timeout: $timeout")
    }
}
