/*
 * Logs the QPOSService.selectEmvApp call message, then attaches a SelectEmvAppIndexValueLog for
 * the same index through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SelectEmvAppCallLog(
    private val index: Int
) : (LogElement) -> Unit {


    override fun invoke(logElement: LogElement) {
        logElement.logSelectEmvAppCall()
    }

    private fun LogElement.logSelectEmvAppCall() {
        log("Calling QPOSService.selectEmvApp")
        withLowerChild(SelectEmvAppIndexValueLog(index))
    }
}
