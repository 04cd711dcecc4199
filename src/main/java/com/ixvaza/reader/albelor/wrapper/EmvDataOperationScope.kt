package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logging scope for an EMV data operation.
 *
 * Logging behavior:
 * - Nests an [EmvDataOperationLogger] as a lower child,
 *   then an [UpdateEmvAppScope] as a child.
 */
internal class EmvDataOperationScope(
    private val operation: MPOSService.EMVDataOperation,
    private val list: List<String>,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestEmvDataOperation()
    }

    private fun LogElement.nestEmvDataOperation() {
        // Order matters: the operation summary is nested as a lower child before the updateEmvAPP
        // call scope, which receives the same operation and list.
        withLowerChild(EmvDataOperationLogger(operation, list))
        withChild(UpdateEmvAppScope(operation, list))
    }
}
