/*
 * Logs that QPOSService.getPin is being called, then attaches a GetPinSensitiveLog built from the
 * same cardNo and timeout through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class GetPinCallLog(
    val cardNo: String,
    val timeout: Int
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetPinCall()
    }

    private fun LogElement.logGetPinCall() {
        log("Calling QPOSService.getPin")

        withLowerChild(GetPinSensitiveLog(cardNo, timeout))
    }
}
