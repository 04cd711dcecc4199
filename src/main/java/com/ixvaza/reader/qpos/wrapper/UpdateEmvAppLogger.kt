/*
 * Logs the updateEmvAPP call, then nests UpdateEmvAppDetailLog below it, carrying the same
 * operation and app tag list.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class UpdateEmvAppLogger(
    private val operation: QPOSService.EMVDataOperation,
    private val appTag: List<String>
) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Calling QPOSService.updateEmvAPP")
        child.withLowerChild(UpdateEmvAppDetailLog(operation, appTag))
    }
}
