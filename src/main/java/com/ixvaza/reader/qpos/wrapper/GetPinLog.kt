/*
 * Writes no line itself: it adds a GetPinParamsLog through withLowerChild and then a GetPinCallLog
 * through withChild, both given the same cardNo and timeout.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class GetPinLog(
    val cardNo: String,
    val timeout: Int
) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logGetPinStart()
    }

    private fun LogElement.logGetPinStart() {
        withLowerChild(GetPinParamsLog(cardNo, timeout))
        withChild(GetPinCallLog(cardNo, timeout))


    }
}
