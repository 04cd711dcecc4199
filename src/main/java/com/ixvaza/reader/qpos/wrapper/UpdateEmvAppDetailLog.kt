/*
 * Logs the operation and the app tags, each passed as a separate argument after its label, unlike
 * EmvOperationAppTagLog, which interpolates both into the text.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class UpdateEmvAppDetailLog(
    private val operation: QPOSService.EMVDataOperation,
    private val appTag: List<String>
) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("OperationType:", operation)
        child.log("AppTag:", appTag)
    }
}
