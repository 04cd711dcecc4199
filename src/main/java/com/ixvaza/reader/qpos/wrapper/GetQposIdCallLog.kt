/*
 * A stateless callback that writes a single line noting the QPOSService.getQposId call.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object GetQposIdCallLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetQposIdCall()
    }

    private fun LogElement.logGetQposIdCall() {
        log("Calling QPOSService.getQposId")
    }
}
