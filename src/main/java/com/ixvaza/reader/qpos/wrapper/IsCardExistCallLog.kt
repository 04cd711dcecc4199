/*
 * Logs the QPOSService.isCardExist call message, then attaches an IsCardExistTimeoutValueLog for
 * the same timeout through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class IsCardExistCallLog(val timeout: Int) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logIsCardExistCall()
    }

    private fun LogElement.logIsCardExistCall() {
        log("Calling QPOSService.isCardExist")
        withLowerChild(IsCardExistTimeoutValueLog(timeout))
    }
}
