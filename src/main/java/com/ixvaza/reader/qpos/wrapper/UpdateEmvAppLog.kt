package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

/**
 * Operation and tags one level down, then the updateEmvAPP call entry beside them.
 */
internal class UpdateEmvAppLog(
    private val operation: QPOSService.EMVDataOperation,
    private val appTag: List<String>
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withLowerChild(UpdateEmvAppDetailLog(operation, appTag))
        element.withChild(UpdateEmvAppLogger(operation, appTag))
    }
}
