/*
 * Logs the operation and the app tags as two interpolated lines, with the list printed through
 * toString, so two tags appear as "[a, b]".
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class EmvOperationAppTagLog(
    private val operation: QPOSService.EMVDataOperation,
    private val appTag: List<String>
) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("OperationType: $operation")
        child.log("AppTag: $appTag")
    }
}
