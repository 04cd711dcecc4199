package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logger for an EMV data operation.
 *
 * Logging behavior:
 * - Logs the operation type and the app tags.
 */
internal class EmvDataOperationLogger(
    private val operation: MPOSService.EMVDataOperation,
    private val list: List<String>,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logEmvDataOperation()
    }

    private fun LogElement.logEmvDataOperation() {
        // The operation is interpolated into one string, while the tag list is passed as a
        // separate argument to log.
        log("OperationType: $operation")
        log("AppTag:", list)
    }
}
