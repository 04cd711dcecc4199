/*
 * A stateless callback that writes a single line noting the QPOSService.resetPosStatus call.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object ResetPosStatusCallLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logResetPosStatusCall()
    }

    private fun LogElement.logResetPosStatusCall() {
        log("Calling QPOSService.resetPosStatus")
    }

}
