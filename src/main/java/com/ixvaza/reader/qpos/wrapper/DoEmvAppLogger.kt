/*
 * Singleton that logs the doEmvApp call, then nests EmvStartOptionLog below it to record the START
 * option.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

object DoEmvAppLogger : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Calling QPOSService.doEmvApp")
        child.withLowerChild(EmvStartOptionLog)
    }
}
