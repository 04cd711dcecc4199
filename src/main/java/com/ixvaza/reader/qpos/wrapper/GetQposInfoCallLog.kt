/*
 * A stateless callback that writes a single line to a LogElement noting the
 * QPOSService.getQposInfo call.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object GetQposInfoCallLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetQposInfoCall()
    }

    private fun LogElement.logGetQposInfoCall() {
        log("Calling QPOSService.getQposInfo")
    }
}
