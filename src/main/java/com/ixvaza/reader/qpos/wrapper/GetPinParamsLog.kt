/*
 * Records the getPin arguments: cardNo goes through logSensitive, while timeout is interpolated
 * into a plain log string.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class GetPinParamsLog(
    val cardNo: String,
    val timeout: Int
): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetPinParams()
    }

    private fun LogElement.logGetPinParams() {
        logSensitive("CardNo:", cardNo)
        log("Timeout: $timeout")
    }
}
