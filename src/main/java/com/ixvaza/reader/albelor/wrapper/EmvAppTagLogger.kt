package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logger for the updateEmvAPP arguments.
 *
 * Logging behavior:
 * - Logs the operation type and the app tags.
 */
internal class EmvAppTagLogger(
    private val operation: MPOSService.EMVDataOperation,
    private val list: List<String>,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logEmvAppTagUpdate()
    }

    private fun LogElement.logEmvAppTagUpdate() {
        // Unlike EmvDataOperationLogger, the operation is passed as a separate argument rather
        // than interpolated into the label.
        log("OperationType:", operation)
        log("AppTag:", list)
    }
}
